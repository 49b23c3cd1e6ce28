/* Stand-in for the application server's naming service (JBoss 4): a naming context in this JVM that deploys the session beans described by META-INF/ejb-jar.xml and META-INF/jboss.xml on the classpath. */
package org.jboss.naming;

import com.valvalia.networkassure.dataavailability.ejb.summary.DaSummarySessionBean;

import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.ejb.EJBObject;
import javax.ejb.SessionContext;
import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Gives the naming context of this JVM. On first use it binds a home for every session bean of the deployment
 * descriptors found on the classpath (under the jndi-name of jboss.xml, else the ejb-name) and the platform's
 * data availability bean under "DaSummarySession".
 */
public class NamingContextFactory implements InitialContextFactory {

    private static InVmContext context = null;

    public NamingContextFactory() {
    }

    /**
     * The env argument is ignored, and every caller gets the same JVM-wide map, built on the first
     * call. JBoss's factory instead uses the environment, such as the provider URL, to reach a
     * naming server.
     */
    public Context getInitialContext(Hashtable env) throws NamingException {
        synchronized (NamingContextFactory.class) {
            if (context == null) {
                InVmContext c = new InVmContext();
                c.bind("DaSummarySession", new DaSummarySessionBean());
                deploy(c);
                context = c;
            }
        }
        return context;
    }

    /** Binds a home for each session bean of every META-INF/ejb-jar.xml visible to this class's loader. */
    private static void deploy(InVmContext c) throws NamingException {
        ClassLoader loader = NamingContextFactory.class.getClassLoader();
        try {
            Enumeration urls = loader.getResources("META-INF/ejb-jar.xml");
            while (urls.hasMoreElements()) {
                URL ejbJar = (URL) urls.nextElement();
                Map jndiNames = new HashMap();
                Document jboss = parse(new URL(ejbJar, "jboss.xml"));
                if (jboss != null) {
                    NodeList beans = jboss.getElementsByTagName("session");
                    for (int i = 0; i < beans.getLength(); i++) {
                        Element bean = (Element) beans.item(i);
                        String jndiName = text(bean, "jndi-name");
                        if (jndiName != null) {
                            jndiNames.put(text(bean, "ejb-name"), jndiName);
                        }
                    }
                }
                Document doc = parse(ejbJar);
                if (doc == null) {
                    throw new NamingException("Cannot read " + ejbJar);
                }
                NodeList beans = doc.getElementsByTagName("session");
                for (int i = 0; i < beans.getLength(); i++) {
                    Element bean = (Element) beans.item(i);
                    String home = text(bean, "home");
                    if (home == null) {
                        continue; // only remote client views are served
                    }
                    String ejbName = text(bean, "ejb-name");
                    String jndiName = (String) jndiNames.get(ejbName);
                    Class homeClass = Class.forName(home, true, loader);
                    Class remoteClass = Class.forName(text(bean, "remote"), true, loader);
                    Class beanClass = Class.forName(text(bean, "ejb-class"), true, loader);
                    Object homeProxy = Proxy.newProxyInstance(loader, new Class[] {homeClass},
                            new HomeHandler(ejbName, remoteClass, beanClass));
                    c.rebind(jndiName != null ? jndiName : ejbName, homeProxy);
                }
            }
        } catch (NamingException e) {
            throw e;
        } catch (Exception e) {
            NamingException ne = new NamingException("Deployment failed: " + e);
            ne.setRootCause(e);
            throw ne;
        }
    }

    /** @return the parsed document, null when the resource does not exist */
    private static Document parse(URL url) throws Exception {
        InputStream in;
        try {
            in = url.openStream();
        } catch (java.io.IOException e) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // DTDs named by DOCTYPE are not fetched
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            return builder.parse(in, url.toString());
        } finally {
            in.close();
        }
    }

    /** @return the trimmed text of the first child element named tag, or null */
    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        if (list.getLength() == 0) {
            return null;
        }
        return list.item(0).getTextContent().trim();
    }

    /** Home of a stateless session bean: create() makes a new bean instance behind a remote interface proxy. */
    private static class HomeHandler implements InvocationHandler {
        private final String ejbName;
        private final Class remoteClass;
        private final Class beanClass;

        HomeHandler(String ejbName, Class remoteClass, Class beanClass) {
            this.ejbName = ejbName;
            this.remoteClass = remoteClass;
            this.beanClass = beanClass;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, method, args, "home of " + ejbName);
            }
            if (name.startsWith("create")) {
                // Each create builds a fresh bean instance and runs setSessionContext and the
                // matching ejbCreate on it at once; no instance pool stands behind the home.
                Object bean = beanClass.newInstance();
                BeanContext ctx = new BeanContext(proxy);
                Object remote = Proxy.newProxyInstance(remoteClass.getClassLoader(), new Class[] {remoteClass},
                        new RemoteHandler(ejbName, bean, ctx));
                ctx.remote = remote;
                call(bean, beanClass.getMethod("setSessionContext", new Class[] {SessionContext.class}),
                        new Object[] {ctx.proxy});
                call(bean, beanClass.getMethod("ejbC" + name.substring(1), method.getParameterTypes()), args);
                return remote;
            }
            if (name.equals("remove")) {
                return null; // stateless: nothing held for a client
            }
            throw new RemoteException(name + " is not supported by this naming service");
        }
    }

    /** Remote interface of one bean instance: business calls go to the instance. */
    private static class RemoteHandler implements InvocationHandler {
        private final String ejbName;
        private final Object bean;
        private final BeanContext ctx;

        RemoteHandler(String ejbName, Object bean, BeanContext ctx) {
            this.ejbName = ejbName;
            this.bean = bean;
            this.ctx = ctx;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, method, args, ejbName);
            }
            if (method.getDeclaringClass() == EJBObject.class) {
                if (name.equals("getEJBHome")) {
                    return ctx.home;
                }
                if (name.equals("isIdentical")) {
                    return Boolean.valueOf(args[0] == proxy);
                }
                if (name.equals("remove")) {
                    return call(bean, bean.getClass().getMethod("ejbRemove", new Class[0]), null);
                }
                throw new RemoteException(name + " is not supported by this naming service");
            }
            // No transaction is begun or ended around the call. setRollbackOnly only sets this
            // flag, which is cleared here before each business call, so it rolls back no database
            // work.
            ctx.rollbackOnly = false; // each call is a transaction of its own
            // Arguments and results pass by reference, not copied as an EJB remote view copies
            // them. Through call, the bean's own exceptions, runtime ones included, reach the
            // client unwrapped, where a container would wrap system exceptions in RemoteException.
            return call(bean, bean.getClass().getMethod(name, method.getParameterTypes()), args);
        }
    }

    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static Object objectMethod(Object proxy, Method method, Object[] args, String label) {
        if (method.getName().equals("equals")) {
            return Boolean.valueOf(proxy == args[0]);
        }
        if (method.getName().equals("hashCode")) {
            return Integer.valueOf(System.identityHashCode(proxy));
        }
        return label;
    }

    /** The SessionContext of a bean instance (a proxy: the EJB API names types not on this classpath). */
    private static class BeanContext implements InvocationHandler {
        final Object home;
        final Object proxy;
        Object remote;
        boolean rollbackOnly = false;

        BeanContext(Object home) {
            this.home = home;
            this.proxy = Proxy.newProxyInstance(SessionContext.class.getClassLoader(),
                    new Class[] {SessionContext.class}, this);
        }

        public Object invoke(Object p, Method method, Object[] args) {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                return objectMethod(p, method, args, "session context");
            }
            if (name.equals("getRollbackOnly")) {
                return Boolean.valueOf(rollbackOnly);
            }
            if (name.equals("setRollbackOnly")) {
                rollbackOnly = true;
                return null;
            }
            if (name.equals("getEJBHome")) {
                return home;
            }
            if (name.equals("getEJBObject")) {
                return remote;
            }
            throw new IllegalStateException(name + " is not supported by this naming service");
        }
    }

    /** The JVM-wide naming context: a flat map of names to objects. */
    private static class InVmContext implements Context {
        private final Map bindings = new HashMap();
        private final Hashtable env = new Hashtable();

        /**
         * The map is flat: a name such as "a/b" is one key, so lookup does not walk through
         * subcontexts as a JBoss naming context would.
         */
        public synchronized Object lookup(String name) throws NamingException {
            if (name.length() == 0) {
                return this;
            }
            if (!bindings.containsKey(name)) {
                throw new NameNotFoundException(name + " not bound");
            }
            return bindings.get(name);
        }

        public Object lookup(Name name) throws NamingException {
            return lookup(name.toString());
        }

        public synchronized void bind(String name, Object obj) throws NamingException {
            if (bindings.containsKey(name)) {
                throw new javax.naming.NameAlreadyBoundException(name);
            }
            bindings.put(name, obj);
        }

        public void bind(Name name, Object obj) throws NamingException {
            bind(name.toString(), obj);
        }

        public synchronized void rebind(String name, Object obj) {
            bindings.put(name, obj);
        }

        public void rebind(Name name, Object obj) {
            rebind(name.toString(), obj);
        }

        public synchronized void unbind(String name) {
            bindings.remove(name);
        }

        public void unbind(Name name) {
            unbind(name.toString());
        }

        public void close() {
        }

        public Hashtable getEnvironment() {
            return env;
        }

        public String getNameInNamespace() {
            return "";
        }

        private static OperationNotSupportedException unsupported() {
            return new OperationNotSupportedException("not supported by this naming service");
        }

        /**
         * Renaming, listing, subcontexts, name parsing and name composition all throw
         * OperationNotSupportedException in this stub, while a JBoss naming context supports them.
         */
        public void rename(Name oldName, Name newName) throws NamingException {
            throw unsupported();
        }

        public void rename(String oldName, String newName) throws NamingException {
            throw unsupported();
        }

        public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
            throw unsupported();
        }

        public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
            throw unsupported();
        }

        public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
            throw unsupported();
        }

        public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
            throw unsupported();
        }

        public void destroySubcontext(Name name) throws NamingException {
            throw unsupported();
        }

        public void destroySubcontext(String name) throws NamingException {
            throw unsupported();
        }

        public Context createSubcontext(Name name) throws NamingException {
            throw unsupported();
        }

        public Context createSubcontext(String name) throws NamingException {
            throw unsupported();
        }

        public Object lookupLink(Name name) throws NamingException {
            return lookup(name);
        }

        public Object lookupLink(String name) throws NamingException {
            return lookup(name);
        }

        public NameParser getNameParser(Name name) throws NamingException {
            throw unsupported();
        }

        public NameParser getNameParser(String name) throws NamingException {
            throw unsupported();
        }

        public Name composeName(Name name, Name prefix) throws NamingException {
            throw unsupported();
        }

        public String composeName(String name, String prefix) throws NamingException {
            throw unsupported();
        }

        public Object addToEnvironment(String propName, Object propVal) {
            return env.put(propName, propVal);
        }

        public Object removeFromEnvironment(String propName) {
            return env.remove(propName);
        }
    }
}
