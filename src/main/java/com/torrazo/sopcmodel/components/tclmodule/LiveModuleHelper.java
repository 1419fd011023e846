/*
 * Finds, loads and caches a helper class named in a jar manifest, then forwards extension lookups
 * and string-returning method calls to fresh instances of it. create returns the helper registered
 * for the absolute file, or builds one and loads it at once so getAllFiles is filled. A helper is
 * registered for reuse only when the root manifest marks it shared. getModuleHelper keeps the
 * loaded class through a weak reference and reloads it when that reference is cleared, all under
 * the class-wide lock, then creates a new instance for each request. URLFollower walks the
 * manifest class paths to collect the jars the class loader needs.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.helper.IModuleExtensionHelper;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.megawizard.IMegaWizard;
import com.torrazo.entityinterfaces.parameterext.IParameterRequestSystemInfo;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for querying live modules. This class loads a helper class from a jar on
 * disk (through a class-loader) and then queries it for certain optional interface
 * implementations. If the helper implements a queried interface, the call is passed
 * on to the helper.
 */
public class LiveModuleHelper {
    /**
     * Keyed by absolute file and guarded by the lock on LiveModuleHelper.class; non-shared helpers
     * never enter it, so create rebuilds them on every call.
     */
    private static Map<File, LiveModuleHelper> sharedHelpers = new HashMap<File, LiveModuleHelper>();
    /**
     * Extension interfaces that may be requested, each mapped to the handler that restricts the
     * module. An interface that is not listed yields no extension; a listed one mapped to null
     * would pass the module unwrapped.
     */
    private static Map<Class<?>, Class<? extends InvocationHandler>> helperProxies = new HashMap<Class<?>, Class<? extends InvocationHandler>>();
    private File file; // never null
    /**
     * Replaced at most once, by an unmodifiable list, when it is still empty and the jar walk
     * found URLs.
     */
    private List<File> files = Collections.<File>emptyList(); // never null
    /**
     * Weak, so the loaded class can be reclaimed when nothing else holds it; getModuleHelper then
     * loads it again.
     */
    private WeakReference<Class<?>> helperRef; // might be null, contents might be released

    static {
        helperProxies.put(IMegaWizard.class, MegaWizardRestrictions.class);
    }

    static LiveModuleHelper create(final File file) {
        return create(file, null);
    }

    static LiveModuleHelper create(final File file0, final IMessageLogger logger) {
        // Absolute form, so a relative and an absolute spelling of one path share a cache entry.
        File file = file0.getAbsoluteFile();
        // Same lock as getModuleHelper; the nested call below reacquires it, which Java's
        // reentrant monitors allow.
        synchronized (LiveModuleHelper.class) {
            LiveModuleHelper helper = sharedHelpers.get(file);
            if (helper == null) {
                helper = new LiveModuleHelper(file);
                // A null interface only loads the class, logs load problems to this logger and
                // registers a shared helper; the helper is returned even if loading failed.
                helper.getModuleHelper(null, logger); // this fills out files when retrieving a new helper
            }
            return helper;
        }
    }

    private LiveModuleHelper(File file) { this.file = file; }

    public Collection<File> getAllFiles() { return files; }

    /**
     * MT-safe
     * 
     * @param module
     * @param extensionClass
     * @return extension or null
     */
    <T> T getModuleExtension(IModule module, Class<T> extensionClass) {
        // Extension classes without a restriction entry end the lookup here.
        module = getProxyModule(module, extensionClass);
        if (module == null) return null;

        // Null when the class cannot be loaded or does not implement IModuleExtensionHelper.
        final IModuleExtensionHelper moduleHelper = getModuleHelper(IModuleExtensionHelper.class);
        if (moduleHelper == null) return null;

        T ext = null;
        // Any Throwable from the helper, errors included, leaves ext null.
        try {
            ext = moduleHelper.getModuleExtension(module, extensionClass);
        } catch (final Throwable t) {
            // a failing helper yields no extension
        }
        return ext;
    }

    /*
     * get proxy implementation with internal restrictions applied; return null if no implementation is found (an exception is also considered "not found")
     */
    IModule getProxyModule(IModule module, Class<?> extensionClass) {
        // containsKey separates an unlisted interface, which gives null, from a listed one mapped
        // to null, which gives the module itself.
        if (!helperProxies.containsKey(extensionClass)) return null;
        final Class<? extends InvocationHandler> restrictionClass = helperProxies.get(extensionClass);
        if (restrictionClass == null) return module;

        try {
            // The handler needs a public constructor taking IModule; any reflective failure
            // returns null.
            Constructor<? extends InvocationHandler> restrictionCtor = restrictionClass.getConstructor(IModule.class);
            InvocationHandler restriction = restrictionCtor.newInstance(module);
            // The proxy class is defined in this class's loader and implements only IModule, so
            // every IModule call on it goes to the restriction handler.
            final ClassLoader classloaderForThisBundle = LiveModuleHelper.class.getClassLoader();
            @SuppressWarnings("unchecked")
            Class<? extends IModule> moduleProxy =
                    (Class<? extends IModule>) Proxy.getProxyClass(classloaderForThisBundle, IModule.class);
            Constructor<? extends IModule> proxyCtor = moduleProxy.getConstructor(InvocationHandler.class);
            return proxyCtor.newInstance(restriction);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Forwards every call to the wrapped module, except setValue or setValueString calls whose
     * first argument names a parameter that may not be set; those return null without reaching the
     * module.
     */
    static class MegaWizardRestrictions implements InvocationHandler {
        private final IModule module;

        public MegaWizardRestrictions(IModule module) {
            this.module = module;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            final String methodName = method.getName();
            // Matches on method name alone, for any overload, and casts the first argument to
            // String.
            if (methodName.equals("setValue") || methodName.equals("setValueString")) {
                // check if "setValue" should be allowed. Block if setting a derived value
                // or a parameter with sysinfo.
                if (!setValueAllowed((String) args[0])) return null;
            }
            // Exceptions from the module come out of reflection wrapped in
            // InvocationTargetException, and are passed on unwrapped.
            try {
                return method.invoke(module, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        /**
         * The first parameter whose name matches case-insensitively decides: a derived parameter
         * or one with a system-info type is refused. An unknown name is refused too.
         */
        private boolean setValueAllowed(String paramName) {
            for (IParameterDescriptor<?> param : module.getParameterDescriptors()) {
                if (param.getName().equalsIgnoreCase(paramName)) {
                    if (param.isDerived()) return false;
                    IParameterRequestSystemInfo.ESystemInfoType siType = ElementUtils.getSystemInfoType(param);
                    if (siType != null) return false;
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Calls a String-returning method of the helper by name, passing the given arguments.
     * 
     * This method first tries to find a method taking exactly the given number of String arguments.
     * If this lookup fails, it tries methods taking fewer leading String arguments followed by a
     * String[] holding the remaining arguments, ultimately only the array. If no method is found or
     * the call fails, null is returned.
     * 
     * MT-safe
     */
    String callMethod(String methodName, String... args) {
        // Object.class matches any instance, so null here means loading or instantiation failed.
        Object helper = getModuleHelper(Object.class);
        if (helper == null) return null;
        try {
            final Class<?> helperClass = helper.getClass();
            Method method = findMethod(helperClass, methodName, args.length, /*varArgs*/false);

            // try fewer leading String arguments, passing the rest (in left-to-right order) as an array
            for (int i = args.length; method == null && i >= 0; --i) {
                method = findMethod(helperClass, methodName, i, /*varArgs*/true);
            }
            if (method == null) return null;

            List<Object> packed = new ArrayList<Object>();
            Class<?>[] types = method.getParameterTypes();
            // Leading String parameters take args in order; the String[] parameter takes every
            // remaining argument and ends the loop.
            for (int i = 0; i < types.length; ++i) {
                final Class<?> type = types[i];
                if (type == String.class) {
                    packed.add(args[i]);
                } else if (type == String[].class) {
                    // When i equals args.length, the array is empty.
                    String[] array = new String[args.length - i];
                    for (int j = 0; j < array.length; ++j) {
                        array[j] = args[i + j];
                    }
                    packed.add(array);
                    break;
                }
            }

            Object[] argArray = packed.toArray(new Object[packed.size()]);
            Object result = method.invoke(helper, argArray);

            // The cast holds because findMethod accepts only String return types. A null result
            // passes through, and a failing call returns null.
            return (String) result;
        } catch (final Throwable t) {
            return null;
        }
    }

    /**
     * getMethod finds only public methods, inherited ones included. A match that does not return
     * String counts as not found.
     */
    private Method findMethod(Class<?> tclClass, String methodName, int args, boolean varArgs) {
        try {
            final int argTypeCount = args + (varArgs ? 1 : 0);
            final Class<?>[] argTypes = new Class[argTypeCount];
            for (int i = 0; i < args; ++i) {
                argTypes[i] = String.class;
            }
            if (varArgs) {
                argTypes[argTypeCount - 1] = String[].class;
            }
            Method method = tclClass.getMethod(methodName, argTypes);
            // does it return String?
            if (method.getReturnType() != String.class) {
                method = null;
            }
            return method;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private <T> T getModuleHelper(final Class<T> moduleHelperClass) {
        return getModuleHelper(moduleHelperClass, /*logger*/null);
    }

    /**
     * Loads the helper class if it is not loaded (or has been released), filling out the file list
     * only the first time. Returns a new instance of the helper class if it implements the requested
     * interface; returns null if it doesn't, if loading fails, or if no interface is requested.
     * 
     * This method is MT safe.
     *  
     * @param moduleHelperClass
     * @param logger
     * @return helper instance or null
     */
    private <T> T getModuleHelper(final Class<T> moduleHelperClass, final IMessageLogger logger) {
        Class<?> helperClass;
        synchronized (LiveModuleHelper.class) {
            // Under the lock, at most one thread loads the class, and a class still reachable
            // through helperRef is reused.
            helperClass = helperRef != null ? helperRef.get() : null;
            if (helperClass == null) {
                try {
                    // Cleared first, so a failure below leaves no stale reference.
                    this.helperRef = null;

                    // check if there is a side-channel resource naming the helper class when running inside Eclipse
                    Class<?> helperClass0 = loadHelperInDebugMode();
                    if (helperClass0 != null) {
                        helperClass = helperClass0;
                    } else {
                        // otherwise follow the jar manifest
                        final URLFollower urlFollower = new URLFollower(this.file);
                        final URL[] urls = urlFollower.getUrls();
                        // Each URL becomes a File through its URI, or through its raw path when
                        // the URI cannot be parsed.
                        if (files.isEmpty() && urls.length > 0) {
                            List<File> filelist = new ArrayList<File>(urls.length);
                            for (URL url : urls) {
                                File f;
                                try {
                                    f = new File(url.toURI());
                                } catch (URISyntaxException e) {
                                    f = new File(url.getPath());
                                }
                                filelist.add(f);
                            }
                            this.files = Collections.unmodifiableList(filelist);
                        }

                        final String className = urlFollower.getHelperClassName();
                        if (className == null) {
                            // helperRef stays null, so the next call walks the jar again.
                            MessageUtils.errorF(logger, /*element*/null, EMessageID.Other, Msgs.HELPER_NO_HELPER_CLASS, AltFile.getAbsolutePath(file));
                            return null;
                        }

                        try {
                            // Each load makes a new URLClassLoader whose parent is the system
                            // class loader, so a reloaded class is a distinct Class object.
                            ClassLoader cl = new URLClassLoader(urls);
                            helperClass = Class.forName(className, /*init*/true, cl);
                        } catch (final Throwable t) {
                            MessageUtils.logException(logger, /* element */null, EMessageID.Other, t, Msgs.HELPER_FIND_EXCEPTION, className, AltFile.getAbsolutePath(file));
                            return null;
                        }

                        // Registration happens only after the class has loaded.
                        if (urlFollower.isShared()) {
                            sharedHelpers.put(file, this);
                        }
                    }
                    helperRef = new WeakReference<Class<?>>(helperClass);

                } catch (Exception e) {
                    MessageUtils.logException(logger, /* element */null, EMessageID.Other, e, Msgs.HELPER_OPEN_EXCEPTION, AltFile.getAbsolutePath(file));
                    return null;
                }
            }
        }

        // no interface requested: only load the helper (and fill out the file list)
        if (moduleHelperClass == null) return null;

        try {
            // Outside the lock: a new instance on every call, built through the public no-argument
            // constructor, so helper state does not carry over between calls.
            final Object helper = helperClass.newInstance();
            // A helper that lacks the interface is not logged.
            if (!moduleHelperClass.isInstance(helper)) {
                // if this helper doesn't provide this interface, we want to abort immediately
                return null;
            }
            return moduleHelperClass.cast(helper);
        } catch (final Throwable t) {
            MessageUtils.logException(logger, /* element */null, EMessageID.Other, t, Msgs.HELPER_LOAD_EXCEPTION, moduleHelperClass.getName(), AltFile.getAbsolutePath(file));
            return null;
        }

    }

    /**
     * Reads lines until the first one that fully matches "Helper-Class: " followed by a name made
     * of word characters, dots, underscores and dollars. The class comes from the system loader,
     * and any failure returns null, so the jar manifest is used instead.
     */
    private Class<?> loadHelperInDebugMode() {
        ClassLoader lc = ClassLoader.getSystemClassLoader();
        URL res = lc.getResource(file.getName() + ".in-eclipse");
        if (res == null) return null;

        // read helper name, e.g. "Helper-Class: com.foo.bar.quux"
        final String headerName = "Helper-Class";

        String className = null;
        try {
            InputStream is = res.openStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            final Pattern pattern = Pattern.compile(headerName + ": ([\\w\\._$]+)"); // match class name
            while ((line = reader.readLine()) != null) {
                Matcher m = pattern.matcher(line);
                if (m.matches()) {
                    className = m.group(1);
                    break;
                }
            }
            reader.close();
            if (className == null) return null;

            return Class.forName(className, /*init*/true, lc);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Will follow a tree of jar files. Parses the manifest's "Class-Path" attribute to find
     * urls pointing to other jars. Also collects listed jar files pointed to by a
     * "Quartus-Class-Path" attribute, if the environment variable "QUARTUS_ROOTDIR" is set.
     * 
     * At the end of parsing, this utility knows the set of jars needed to load the helper, as well
     * as the helper class name given by the root jar.
     */
    private static class URLFollower {
        /**
         * Taken from the root-directory environment variable; null when that is unset, which
         * disables the second class-path attribute.
         */
        private File quartusHome;

        // set of URLs necessary to load this helper
        private Set<URL> urls = new LinkedHashSet<URL>();

        private String helperName;
        /**
         * Boolean.valueOf is true only for "true" in any case, and false when the attribute is
         * absent.
         */
        private boolean shared;

        private URLFollower(File file) {
            String quartusRootdir = AltSystem.getenv("QUARTUS_ROOTDIR");
            if (quartusRootdir != null) quartusHome = new File(quartusRootdir);

            addJarUrls(file, /*isRoot*/true);
        }

        /**
         * Missing paths and non-regular files are skipped. Canonical paths make a jar reached by
         * two routes count once, which also stops cycles. Manifest read errors are ignored, and
         * the jar's URL stays in the set.
         */
        private void addJarUrls(File file, boolean isRoot) {
            if (!file.exists() || !file.isFile()) return;
            final URL url;
            try {
                file = file.getCanonicalFile();
                url = file.toURI().toURL();
                if (urls.contains(url)) {
                    return; // already seen
                }
                urls.add(url);
            } catch (MalformedURLException e1) {
                return;
            } catch (IOException e) {
                return;
            }

            JarFile jar = null;
            String jarClassPath = null;
            String quartusJarPath = null;
            try {
                // safely parse one new jar pointed to by this url

                jar = new JarFile(file);
                Manifest mf = jar.getManifest();
                if (mf != null) {
                    Attributes attr = mf.getMainAttributes();
                    if (attr != null) {
                        jarClassPath = attr.getValue("Class-Path"); // optional
                        quartusJarPath = attr.getValue("Quartus-Class-Path"); // optional

                        // Only the root jar's helper name and share flag are read.
                        if (isRoot) {
                            helperName = attr.getValue("Helper-Class"); // mandatory
                            shared = Boolean.valueOf(attr.getValue("Helper-Share"));
                        }
                    }
                }

            } catch (IOException e) {
                // ignore
            }
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException e) {
                    // ignore
                }
            }

            // if there are more jars to analyze based on the manifest entries, continue
            if (jarClassPath != null) {
                // Entries resolve against this jar's directory. An empty piece from doubled spaces
                // resolves to the directory itself, which the isFile test skips.
                for (String cpName : jarClassPath.split(" ")) {
                    addJarUrls(new File(file.getParentFile(), cpName), /*isRoot*/false);
                }
            }
            if (quartusJarPath != null && quartusHome != null) { // can't parse without $QUARTUS_ROOTDIR
                // These entries resolve against the root directory taken from the environment.
                for (String cpName : quartusJarPath.split(" ")) {
                    addJarUrls(new File(quartusHome, cpName), /*isRoot*/false);
                }
            }
        }

        /**
         * A copy, in discovery order.
         */
        URL[] getUrls() {
            return urls.toArray(new URL[urls.size()]);
        }

        String getHelperClassName() {
            return helperName;
        }

        boolean isShared() {
            return shared;
        }
    }

}
