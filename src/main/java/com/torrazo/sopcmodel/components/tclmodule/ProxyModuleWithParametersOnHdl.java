/*
 * Wraps a module in JDK dynamic proxies so that every parameter reached through its element class
 * reports the IParameterHDLPresence extension, saying it exists on the child HDL and does not
 * affect generated files. Three handlers are chained: the module handler replaces getElementClass
 * with a proxied element class, that handler replaces getParameterStatics with a list of proxied
 * parameters, and each parameter handler answers the extension queries itself. Every other call is
 * forwarded by reflection to the wrapped object. Interception goes by method name alone, so any
 * overload that shares an intercepted name is intercepted too.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IParameterStatics;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLPresence;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** A wrapper around a Module that adds the IParameterHDLPresence extension to its parameters.
 * 
 */
public class ProxyModuleWithParametersOnHdl
   {
      public static IModule create(IModule rawModule)
         {
         ClassLoader cl = rawModule.getClass().getClassLoader();
         InvocationHandler handler = new ModuleHandler(rawModule);
         // The proxy implements IModule only, so a cast to the module's concrete class or to any
         // other interface fails.
         return (IModule) Proxy.newProxyInstance(cl, new Class<?>[] {IModule.class}, handler);
         }

      /** Calls the method on the target and passes on, unwrapped, what the target throws. */
      private static Object invokeOn(Object target, Method method, Object[] args) throws Throwable
         {
         try
            { return method.invoke(target, args); }
         catch (InvocationTargetException e)
            { throw e.getCause(); }
         }

      private static final class ModuleHandler implements InvocationHandler
         {
         private IModule rawModule;

         public ModuleHandler(IModule rawModule)
            { this.rawModule = rawModule; }

         @Override
         public Object invoke(Object proxy, Method method, Object[] args)throws Throwable
            {
            // A fresh element-class proxy is built on every call, so repeated calls never return
            // the same object.
            if (method.getName().equals("getElementClass"))
               return getElementClass();
            else
               return invokeOn(rawModule, method, args);
            }

         private IElementClass<IModule> getElementClass()
            {
            IElementClass<IModule> rawEc = rawModule.getElementClass();
            ClassLoader cl = getClass().getClassLoader();
            InvocationHandler handler = new ElementClassHandler(rawEc);
            return (IElementClass<IModule>) Proxy.newProxyInstance(cl, new Class<?>[] {IElementClass.class}, handler);
            }
         }

      public static class ElementClassHandler implements InvocationHandler
         {
         private IElementClass<IModule> rawEc;

         public ElementClassHandler(IElementClass<IModule> rawEc)
            { this.rawEc = rawEc; }

         @Override
         public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
            if (method.getName().equals("getParameterStatics"))
               return getParameterStatics();
            return invokeOn(rawEc, method, args);
            }

         public Collection<IParameterStatics> getParameterStatics()
            {
            Collection<IParameterStatics> rawParams = rawEc.getParameterStatics();
            // The list is rebuilt on each call, in the raw collection's iteration order, with one
            // new proxy per parameter.
            List<IParameterStatics<?>> params = new ArrayList<IParameterStatics<?>>(rawParams.size());
            ClassLoader cl = getClass().getClassLoader();
            for (IParameterStatics rawParam : rawParams)
               {
               InvocationHandler handler = new ParameterHandler(rawParam);
               IParameterStatics proxyParam = (IParameterStatics) Proxy.newProxyInstance(cl, new Class<?>[] {IParameterStatics.class}, handler);
               params.add(proxyParam);
               }
            // Callers receive a read-only view, so they cannot add or remove parameters.
            return Collections.unmodifiableList(params);
            }
         }

      public static class ParameterHandler implements InvocationHandler, IParameterHDLPresence
         {
         private IParameterStatics<?> rawParam;

         public ParameterHandler(IParameterStatics<?> rawParam)
            { this.rawParam = rawParam; }

         @Override
         public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
            // args[0] is the Class argument of these two methods; every other call goes to the raw
            // parameter.
            if (method.getName().equals("hasExtension"))
               return hasExtension((Class<?>) args[0]);
            else if (method.getName().equals("getExtension"))
               return getExtension((Class<?>) args[0]);
            return invokeOn(rawParam, method, args);
            }

         public boolean hasExtension(Class<?> clazz)
            {
            if (clazz == IParameterHDLPresence.class)
               return true;
            return rawParam.hasExtension(clazz);
            }

         public <T> T getExtension(Class<T> clazz)
            {
            // The handler itself is returned as the extension, not the proxy, because the handler
            // is what implements IParameterHDLPresence.
            if (clazz == IParameterHDLPresence.class)
               return clazz.cast(this);
            // Any other extension type comes from the raw parameter unchanged.
            return rawParam.getExtension(clazz);
            }

         @Override
         public boolean isExistsOnChildHdl()
            { return true; }

         /**
          * Fixed answer for every wrapped parameter: it has no effect on generated files.
          */
         public boolean isAffectsGeneratedFiles()
            { return false; }
         }

      /**
       * The private constructor blocks instantiation; the static create method is the way in.
       */
      private ProxyModuleWithParametersOnHdl()
         { }
   }
