/*
 * Handles a status code for IpServer: any code other than STATUS_SUCCESS is logged through the
 * enclosing server's mLog and recorded as TETHER_ERROR_DHCPSERVER_ERROR in its mLastError. The
 * public constructor, callback and $$robo$init do not run this logic directly. Each forwards
 * through a Robolectric call site built on first use from InvokeDynamicSupport bootstrap methods
 * and checked against the expected method type. The nested Linkage class keeps each call site,
 * method handle or link failure in one slot of a shared atomic array, so linking happens once and
 * later calls reuse it or rethrow the cached error.
 */
package android.net.ip;

import android.net.ConnectivityManager;
import android.net.dhcp.IDhcpServer;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class IpServer$1 extends IpServer.OnHandlerStatusCallback implements ShadowedObject {
/**
 * Per-instance data from the init call site, set at most once by $$robo$init and returned by
 * $$robo$getData.
 */
public Object __robo_data__;
  /**
   * Enclosing server whose mLog and mLastError the callback body uses; assigned in the public
   * constructor before any call site runs.
   */
  IpServer this$0;

  /**
   * Constructor body reached through call-site slot 0; it is empty because the public constructor
   * already stores the enclosing server.
   */
  private void $$robo$$android_net_ip_IpServer_1$__constructor__(IpServer server) {}

  /**
   * STATUS_SUCCESS returns silently. Any other code is logged with its value and sets mLastError to
   * TETHER_ERROR_DHCPSERVER_ERROR.
   */
  private final void $$robo$$android_net_ip_IpServer_1$callback(int statusCode) {
          // Success returns before touching mLastError, so an earlier error stays recorded after a
          // later successful status.
          if (statusCode == IDhcpServer.STATUS_SUCCESS) {
              return;
          }

          this.this$0.mLog.e("Error stopping DHCP server: " + statusCode);

          this.this$0.mLastError = ConnectivityManager.TETHER_ERROR_DHCPSERVER_ERROR;
      }

private void __constructor__(IpServer server) { $$robo$$android_net_ip_IpServer_1$__constructor__(server); }

  public IpServer$1(IpServer server) {
    // OnHandlerStatusCallback is an inner class of IpServer, so its constructor needs server as
    // the enclosing instance; null is its one constructor argument.
    server.super(null);
    this$0 = server;
    $$robo$init();
    constructorSite(this, server);
  }

  /**
   * Dispatches through call-site slot 3, so the linked target, not the body directly, handles the
   * status code.
   */
  @Override
public void callback(int statusCode) { callbackSite(this, statusCode); }

  @Override
  protected void $$robo$init() {
    // Keeps the first data object, so repeated calls do not run the init call site again.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  @Override
public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Links slot 0 on first use from the bootstrap handle, the name, the expected type and the
   * private body handle, then invokes the target with exactly (self, server).
   */
  private static void constructorSite(IpServer$1  self, IpServer server) {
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
        // The link failure is cached, so every later construction rethrows the same error.
        linked = Linkage.keep(0, null, ex);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, server);
    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // The extra trailing int of the looked-up bootstrap is fixed to 0 at index 4, so (Lookup,
        // String, MethodType, MethodHandle, int) shrinks to the four arguments Linkage.site
        // supplies.
        linked = Linkage.keep(1,
            MethodHandles.insertArguments(MethodHandles.lookup()
                .findStatic(InvokeDynamicSupport.class,
                    "bootstrap",
                    bootstrapType().appendParameterTypes(int.class)), 4, 0),
            null);
      } catch (ReflectiveOperationException ex) {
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
      IpServer$1.class, IpServer.class};
    return MethodType.methodType(void.class, types);
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(
                    IpServer$1.class,
                    "$$robo$$android_net_ip_IpServer_1$__constructor__",
                    privateConstructorType(),
                    IpServer$1.class),
            null);
      } catch (ReflectiveOperationException ex) {
        // Reflective lookup failures become LinkageErrors so the slot can cache them.
        linked = Linkage.keep(2, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage.keep(2, null, ex);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType privateConstructorType() {
    final Class<?>[] types = new Class<?>[] { IpServer.class };
    return MethodType.methodType(void.class, types);
  }

  private static void callbackSite(IpServer$1  self, int statusCode) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(),
                MethodHandles.lookup(),
                "callback",
                callbackSiteType(),
                callbackHandle()),
            null);
      } catch (LinkageError ex) {
        linked = Linkage.keep(3, null, ex);
      }
    }
    // statusCode stays a primitive int, so the call type (IpServer$1, int)void matches the target
    // exactly as invokeExact requires.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, statusCode);
    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  private static MethodType callbackSiteType() {
    final Class<?>[] types = new Class<?>[] {
      IpServer$1.class, int.class};
    return MethodType.methodType(void.class, types);
  }

  private static MethodHandle callbackHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        // findSpecial binds the private body with the receiver prepended, so (int)void becomes
        // (IpServer$1, int)void, equal to callbackSiteType.
        linked = Linkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(
                    IpServer$1.class,
                    "$$robo$$android_net_ip_IpServer_1$callback",
                    callbackHandleType(),
                    IpServer$1.class),
            null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(4, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage.keep(4, null, ex);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType callbackHandleType() {
    final Class<?>[] types = new Class<?>[] { int.class };
    return MethodType.methodType(void.class, types);
  }

  /**
   * Slot 5 uses the three-argument init bootstrap and no body handle, and its (IpServer$1)Object
   * target supplies the per-instance data.
   */
  private static Object initSite(IpServer$1  self) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(initBootstrapHandle(),
                MethodHandles.lookup(),
                "initializing",
                initSiteType()),
            null);
      } catch (LinkageError ex) {
        linked = Linkage.keep(5, null, ex);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup()
                .findStatic(
                    InvokeDynamicSupport.class,
                    "bootstrapInit",
                    initBootstrapType()),
            null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(6, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage.keep(6, null, ex);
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
      IpServer$1.class};
    return MethodType.methodType(Object.class, types);
  }

  /**
   * Holds one resolved link per slot: a call site or method handle, or the LinkageError hit while
   * resolving it.
   */
  private static final class Linkage {
    /**
     * Seven slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 and 4 callback site and
     * body, 5 init site, 6 init bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int slot, Object value, LinkageError error) {
      // Only the first compareAndSet fills a slot; racing threads all return the stored winner.
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }

    /**
     * A cached error is rethrown on every access instead of returning a value.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Accepts only a CallSite whose target type equals args[2], the requested MethodType. Errors
     * propagate, and other Throwables are wrapped in BootstrapMethodError.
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
     * Reuses a LinkageError cause as is; otherwise the reflective exception's type selects the
     * error, defaulting to IncompatibleClassChangeError.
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
      // The cause becomes the original cause, or the exception itself when there is none.
      error.initCause(ex.getCause() == null ? ex : ex.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
      throw (T) ex;
    }
  }
}
