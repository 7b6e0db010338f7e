/*
 * Handles the fetched IP memory store service for IpMemoryStore: the fetched service is passed to
 * the enclosing store's mService.complete, and the interface version reported is VERSION. The
 * public constructor, onIpMemoryStoreFetched, getInterfaceVersion and $$robo$init do not run their
 * logic directly. Each forwards through a Robolectric call site that is built on first use from an
 * InvokeDynamicSupport bootstrap, and the call site's target type is checked against the expected
 * method type. The nested Linkage class stores each call site, method handle or link failure in a
 * fixed slot of a shared atomic array. Linking therefore happens once per slot, and later calls
 * reuse the result or rethrow the cached error.
 */
package android.net;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class IpMemoryStore$1 extends IIpMemoryStoreCallbacks.Stub implements ShadowedObject {
/**
 * Per-instance data returned by the init call site; set at most once by $$robo$init and handed out
 * unchanged by $$robo$getData.
 */
public Object __robo_data__;
  /**
   * Enclosing store whose mService the fetched-store body completes; the public constructor
   * assigns it before any call site runs.
   */
  IpMemoryStore this$0;

  /**
   * Constructor body reached through call-site slot 0; it does nothing because the public
   * constructor already stores the enclosing instance.
   */
  private void $$robo$$android_net_IpMemoryStore_1$__constructor__(IpMemoryStore store) {}

  /**
   * Reached only through the call site linked in fetchedSite, never directly from the public
   * method.
   */
  private final void $$robo$$android_net_IpMemoryStore_1$onIpMemoryStoreFetched(IIpMemoryStore memoryStore) {
          this.this$0.mService.complete(memoryStore);
      }

  private final int $$robo$$android_net_IpMemoryStore_1$getInterfaceVersion() {
          return VERSION;
      }

private void __constructor__(IpMemoryStore store) { $$robo$$android_net_IpMemoryStore_1$__constructor__(store); }

  /**
   * Order of steps: store this$0, create the per-instance data, then run the constructor body
   * through call-site slot 0.
   */
  public IpMemoryStore$1(IpMemoryStore store) {
    super();
    this$0 = store;
    $$robo$init();
    constructorSite(this, store);
  }

  /**
   * Dispatches through call-site slot 3, so whatever target is linked there runs instead of the
   * body directly.
   */
  @Override
public void onIpMemoryStoreFetched(IIpMemoryStore memoryStore) { fetchedSite(this, memoryStore); }

    @Override
    public int getInterfaceVersion() { return versionSite(this); }

/**
 * No-argument path that only creates the per-instance data, leaving this$0 unset and the
 * constructor call site unused.
 */
public  IpMemoryStore$1()  {
        $$robo$init();
    }

  @Override
  protected void $$robo$init() {
    // The null check keeps the first data object, so a repeated call does not run the init call
    // site again.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  @Override
public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * On first use, links slot 0 from the bootstrap handle, the method name, the expected type and
   * the handle to the private body. It then invokes the target with exactly (self, store).
   */
  private static void constructorSite(IpMemoryStore$1  self, IpMemoryStore store) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(),
                MethodHandles.lookup(),
                "__constructor__",
                constructorType(),
                constructorHandle()),
            null);
      } catch (LinkageError ex) {
        // A link failure is cached as well, so every later construction rethrows the same error
        // instead of retrying the link.
        linked = Linkage.keep(0, null, ex);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, store);
    } catch (Throwable ex) {
      // pass rethrows the target's Throwable unchanged, checked or not, without wrapping it.
      throw Linkage.pass(ex);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // The bootstrap is looked up with an extra trailing int, and insertArguments fixes that
        // int to 0 at index 4. As a result, (Lookup, String, MethodType, MethodHandle, int)
        // becomes a four-argument handle that matches what Linkage.site passes.
        linked = Linkage.keep(1,
            MethodHandles.insertArguments(MethodHandles.lookup()
                .findStatic(InvokeDynamicSupport.class,
                    "bootstrap",
                    bootstrapType().appendParameterTypes(int.class)), 4, 0),
            null);
      } catch (ReflectiveOperationException ex) {
        // Reflective lookup failures are turned into LinkageErrors so they fit the cached error
        // field.
        linked = Linkage.keep(1, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage.keep(1, null, ex);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    final Class<?>[] types = new Class<?>[] {
      MethodHandles.Lookup.class, String.class, MethodType.class,
        MethodHandle.class};
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType constructorType() {
    final Class<?>[] types = new Class<?>[] {
      IpMemoryStore$1.class, IpMemoryStore.class};
    return MethodType.methodType(void.class, types);
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial binds the private body without virtual dispatch, and the handle gains the
        // receiver type. So (IpMemoryStore)void becomes (IpMemoryStore$1, IpMemoryStore)void, the
        // same type as constructorType.
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(
                    IpMemoryStore$1.class,
                    "$$robo$$android_net_IpMemoryStore_1$__constructor__",
                    privateConstructorType(),
                    IpMemoryStore$1.class),
            null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(2, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage.keep(2, null, ex);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType privateConstructorType() {
    final Class<?>[] types = new Class<?>[] { IpMemoryStore.class };
    return MethodType.methodType(void.class, types);
  }

  private static void fetchedSite(IpMemoryStore$1  self, IIpMemoryStore memoryStore) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(),
                MethodHandles.lookup(),
                "onIpMemoryStoreFetched",
                fetchedSiteType(),
                fetchedHandle()),
            null);
      } catch (LinkageError ex) {
        linked = Linkage.keep(3, null, ex);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, memoryStore);
    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  private static MethodType fetchedSiteType() {
    final Class<?>[] types = new Class<?>[] {
      IpMemoryStore$1.class, IIpMemoryStore.class};
    return MethodType.methodType(void.class, types);
  }

  private static MethodHandle fetchedHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(
                    IpMemoryStore$1.class,
                    "$$robo$$android_net_IpMemoryStore_1$onIpMemoryStoreFetched",
                    fetchedHandleType(),
                    IpMemoryStore$1.class),
            null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(4, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage.keep(4, null, ex);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType fetchedHandleType() {
    final Class<?>[] types = new Class<?>[] { IIpMemoryStore.class };
    return MethodType.methodType(void.class, types);
  }

  private static int versionSite(IpMemoryStore$1  self) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(bootstrapHandle(),
                MethodHandles.lookup(),
                "getInterfaceVersion",
                versionSiteType(),
                versionHandle()),
            null);
      } catch (LinkageError ex) {
        linked = Linkage.keep(5, null, ex);
      }
    }
    try {
      // The (int) cast gives the call the symbolic type (IpMemoryStore$1)int, which invokeExact
      // must match exactly against the target.
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  private static MethodType versionSiteType() {
    final Class<?>[] types = new Class<?>[] {
      IpMemoryStore$1.class};
    return MethodType.methodType(int.class, types);
  }

  private static MethodHandle versionHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup()
                .findSpecial(
                    IpMemoryStore$1.class,
                    "$$robo$$android_net_IpMemoryStore_1$getInterfaceVersion",
                    versionHandleType(),
                    IpMemoryStore$1.class),
            null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(6, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage.keep(6, null, ex);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType versionHandleType() {
    final Class<?>[] types = new Class<?>[] { };
    return MethodType.methodType(int.class, types);
  }

  /**
   * Slot 7 uses the three-argument init bootstrap and no body handle; its (IpMemoryStore$1)Object
   * target supplies the value kept in __robo_data__.
   */
  private static Object initSite(IpMemoryStore$1  self) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            Linkage.site(initBootstrapHandle(),
                MethodHandles.lookup(),
                "initializing",
                initSiteType()),
            null);
      } catch (LinkageError ex) {
        linked = Linkage.keep(7, null, ex);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8,
            MethodHandles.lookup()
                .findStatic(
                    InvokeDynamicSupport.class,
                    "bootstrapInit",
                    initBootstrapType()),
            null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(8, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage.keep(8, null, ex);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    final Class<?>[] types = new Class<?>[] {
      MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType initSiteType() {
    final Class<?>[] types = new Class<?>[] {
      IpMemoryStore$1.class};
    return MethodType.methodType(Object.class, types);
  }

  /**
   * One resolved link: either a value (call site or method handle) or the LinkageError raised
   * while resolving it.
   */
  private static final class Linkage {
    /**
     * Nine slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 and 4 fetched site and
     * body, 5 and 6 version site and body, 7 init site, 8 init bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int slot, Object value, LinkageError error) {
      // compareAndSet lets only the first writer fill a slot, and a thread that loses the race
      // returns the winner's entry, so all callers share one result.
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }

    /**
     * Rethrows the cached error on every access, so a failed link keeps failing the same way.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Accepts the bootstrap result only if it is a CallSite whose target type equals args[2], the
     * requested MethodType. Errors pass through, and any other Throwable is wrapped in
     * BootstrapMethodError, which callers catch as a LinkageError.
     */
    static Object site(MethodHandle factory, Object... args) {
      try {
        final Object site = factory.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }

        // The call site's target must have the requested method type.
        if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    static Object constant(MethodHandle factory, Object... args) {
      try {
        if (factory.type().parameterCount() < 2
            || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2])
            .invoke(factory.invokeWithArguments(args));
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /**
     * Reuses the cause when it is already a LinkageError; otherwise picks the matching error type,
     * and any other reflective failure falls back to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError) ex.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        error = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(ex.getMessage());
      }
      // The new error's cause is the original cause, or the exception itself when it has none.
      error.initCause(ex.getCause() == null ? ex : ex.getCause());
      return error;
    }

    /**
     * The cast to T is erased, so the Throwable is thrown as is; the RuntimeException return type
     * only lets callers write throw, and the method never returns.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
      throw (T) ex;
    }
  }
}
