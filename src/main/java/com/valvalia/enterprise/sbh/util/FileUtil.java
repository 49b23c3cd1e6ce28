package com.valvalia.enterprise.sbh.util;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtil
  {
    /**
     * Write the String specified by valueToWrite out to a file with the name
     * specified by fileName.  If the name is a fully qualified path and the
     * directory structure does not exist, then this attempt will fail.
     * @param valueToWrite  String to be saved to the file
     * @param fileName      Name of the file to create
     */
    public static void stringToFile(String valueToWrite, String fileName)
            throws IOException
    {
        FileWriter fos = new FileWriter(fileName);
        try
        {
            fos.write(valueToWrite);
        }
        finally
        {
            fos.close();
        }
    }

    /**
     * Read the file specified by fileName, convert it into a String, and return the result
     * @param fileName      Name of the file to read
     * @return              String representation of the text file
     */
    public static String fileToString(String fileName)
            throws IOException
    {
        FileReader fis = new FileReader(fileName);
        char buffer[] = new char[200];
        StringBuffer strBuf = new StringBuffer();
        int numRead = -1;
        try
        {
            do
            {
                numRead = fis.read(buffer);
                if (numRead == 200)
                {
                    strBuf.append(buffer);
                }
                else
                {
                    for (int x = 0; x < numRead; x++)
                    {
                        strBuf.append(buffer[x]);
                    }
                }
            } while (numRead > 0);
        }
        finally
        {
            fis.close();
        }

        String outStr = strBuf.toString();
        return outStr;
    }

    /**
     * Read the stream specified by resourceName from the CLASSPATH,
     * convert it into a String, and return the result
     * @param resourceName  Name of the resource (stream) to read
     * @return              String representation of the stream
     */
    public static String streamToString(String resourceName)
            throws IOException
    {
        InputStream resourceStream = FileUtil.class.getClassLoader().getResourceAsStream(resourceName);

        if (resourceStream == null)
        {
        	   throw new IllegalStateException( "Resource not found: " + resourceName);
        }

        InputStreamReader bufStream = new InputStreamReader(resourceStream);

        char buffer[] = new char[200];
        StringBuffer strBuf = new StringBuffer();
        int numRead = -1;
        try
        {
            do
            {
                numRead = bufStream.read(buffer);
                if (numRead == 200)
                {
                    strBuf.append(buffer);
                }
                else
                {
                    for (int x = 0; x < numRead; x++)
                    {
                        strBuf.append(buffer[x]);
                    }
                }
            } while (numRead > 0);
        }
        finally
        {
            bufStream.close();
        }

        String outStr = strBuf.toString();
        return outStr;
    }
}
