package com.valvalia.enterprise.sbh.model;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Properties;

import org.exolab.castor.util.LocalConfiguration;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * Helper class to handle serializing and deserializing the XML representation
 * of the model.
 */
public class SBHXMLModelHandler {
	/**
	 * Create a marshaller and unmarshaller for the passed in model class.
	 * 
	 * @param rootClass
	 *            root class of the model
	 */
	public SBHXMLModelHandler(Class rootClass) {
		this.rootClass = rootClass;
	}

	/**
	 * Generate a busy hour model using a previously saved XML file.
	 * 
	 * @param is
	 *            Reader of XML from which the model will be made.
	 * @return a object of the value rootClass
	 */
	public Object streamToModel(Reader is) throws MarshalException, ValidationException {
		if (is == null)
			throw new IllegalStateException(" null input stream");
		Object ret = Unmarshaller.unmarshal(rootClass,is);
		return ret;
	}

	/**
	 * Write the passed in model to the writer in castor XML format.
	 * 
	 * @param model
	 *            the model to be serialized
	 * @param oStream
	 *            destination for the model
	 */
	public void modelToStream(Object model, Writer oStream) throws MarshalException, ValidationException {
		if (oStream == null)
			throw new IllegalStateException(" null output stream");
		if (model == null)
			throw new IllegalStateException(" null model");
		Properties prop = LocalConfiguration.getInstance().getProperties();
		prop.setProperty("org.exolab.castor.indent", "true");
		Marshaller.marshal(model, oStream);
	}

	/**
	 * Generate a busy hour model using a previously saved XML string.
	 * 
	 * @param value XML string of the model
	 * @return a object of the value rootClass
	 */
	public Object stringToModel(String value) throws MarshalException, ValidationException {
		if (value == null)
			throw new IllegalStateException(" null string value");
		CharArrayReader in = new CharArrayReader(value.toCharArray());

		return this.streamToModel(in);
	}

	public String modelToString(Object obj) throws MarshalException, ValidationException, IOException {
		if (obj == null)
			throw new IllegalStateException(" null object value");
		StringWriter stringWriter = new StringWriter();
		this.modelToStream(obj, stringWriter);

		return stringWriter.toString();
	}

	Class rootClass;
}
