/*
 * Wraps a tethering event callback so that upstream-network changes reach the caller's listener on
 * the caller's executor. The public constructor, onUpstreamChanged and $$robo$init do no work
 * themselves: each hands its arguments to a static invoke helper, which links a call site once
 * through Robolectric's InvokeDynamicSupport, caches it in a Linkage cell and calls its target.
 * The default targets are the private $$robo$$ methods that hold the real bodies. Instance data
 * from a separate initializing site is set up before the constructor call is routed, and all
 * linkage state is static and shared by every instance.
 */
package android.net;

import android.os.Binder;
import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Tethering event callback that forwards upstream changes to the caller's executor.
 */
@SuppressWarnings({"unchecked", "UnnecessaryParentheses"})
public class ConnectivityManager$3 extends ITetheringEventCallback.Stub
    implements ShadowedObject {
  // Per-instance data from the initializing call site; null until $$robo$init first runs, and
  // returned as is by $$robo$getData.
  public Object __robo_data__;
  Executor executor;
  ConnectivityManager.OnTetheringEventCallback callback;
  // The routed constructor body never stores cm, so the public constructor is the only place this
  // field is set.
  ConnectivityManager connectivityManager;

  // Real constructor body: stores the executor and callback; cm is accepted only so the signature
  // matches the constructor site type.
  private void $$robo$$android_net_ConnectivityManager_3$__constructor__(
      ConnectivityManager cm,
      Executor executor,
      ConnectivityManager.OnTetheringEventCallback callback) {
    this.executor = executor;
    this.callback = callback;
  }

  // Real callback body. The Binder calling identity is cleared while the task is handed to the
  // executor, so the execute call does not run under the remote caller's identity; the listener
  // later receives the same network when the executor runs the task.
  private final void $$robo$$android_net_ConnectivityManager_3$onUpstreamChanged(Network network)
      throws RemoteException {
    Binder.withCleanCallingIdentity(
        () -> executor.execute(() -> callback.onUpstreamChanged(network)));
  }

  private void __constructor__(
      ConnectivityManager cm,
      Executor executor,
      ConnectivityManager.OnTetheringEventCallback callback) {
    $$robo$$android_net_ConnectivityManager_3$__constructor__(cm, executor, callback);
  }

  public ConnectivityManager$3(
      ConnectivityManager cm,
      Executor executor,
      ConnectivityManager.OnTetheringEventCallback callback) {
    super();
    connectivityManager = cm;
    // Runs before the routed constructor so __robo_data__ is already set when the constructor
    // site's target receives this instance.
    $$robo$init();
    // Dispatches through cell 0; with the default target this ends in the private body that stores
    // executor and callback.
    invokeConstructor(this, cm, executor, callback);
  }

  @Override
  public void onUpstreamChanged(Network network) throws RemoteException {
    // The call site in cell 3 decides what runs, by default the private body that posts to the
    // executor.
    invokeOnUpstreamChanged(this, network);
  }

  // Sets up instance data only; executor, callback and connectivityManager stay null.
  public ConnectivityManager$3() {
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    // The null check keeps the first result, so repeated calls do not replace the data.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void invokeConstructor(
      ConnectivityManager$3 self,
      ConnectivityManager cm,
      Executor executor,
      ConnectivityManager.OnTetheringEventCallback callback) {
    // Cell 0 holds the linked constructor site, built on first use from the shared bootstrap
    // handle, the name __constructor__, the site type and the real-body handle. A LinkageError is
    // cached instead, so every later call rethrows it without relinking.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorSiteType(),
                    constructorHandle()),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the static argument types to match constructorSiteType exactly; changing a
    // parameter type on only one side throws WrongMethodTypeException.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, cm, executor, callback);
    } catch (Throwable thrown) {
      // Rethrows whatever the target threw unchanged, checked exceptions included.
      throw Linkage.pass(thrown);
    }
  }

  // Looks up InvokeDynamicSupport.bootstrap with the four bootstrapType parameters plus a trailing
  // int, then binds that int at position 4 to 0, leaving a handle that takes exactly the four
  // arguments Linkage.site passes. Cached in cell 1; a failure is cached and rethrown by get.
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                MethodHandles.insertArguments(MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0),
                null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures become the matching LinkageError, so each cell caches and throws a
        // single error type.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class
    };
    return MethodType.methodType(CallSite.class, parameters);
  }

  // The real body's type with the receiver first; Linkage.site rejects any call site whose target
  // type differs from this.
  private static MethodType constructorSiteType() {
    Class<?>[] parameters = {
      ConnectivityManager$3.class,
      ConnectivityManager.class,
      Executor.class,
      ConnectivityManager.OnTetheringEventCallback.class
    };
    return MethodType.methodType(void.class, parameters);
  }

  // findSpecial with this class as caller binds the private body without virtual dispatch and
  // prepends the receiver, so the three-parameter constructorType becomes the four-parameter
  // constructorSiteType. Cached in cell 2.
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        ConnectivityManager$3.class,
                        "$$robo$$android_net_ConnectivityManager_3$__constructor__",
                        constructorType(),
                        ConnectivityManager$3.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {
      ConnectivityManager.class, Executor.class, ConnectivityManager.OnTetheringEventCallback.class
    };
    return MethodType.methodType(void.class, parameters);
  }

  // Same scheme as invokeConstructor on cell 3, linking the name onUpstreamChanged to the private
  // callback body; whatever the target throws is rethrown unchanged.
  private static void invokeOnUpstreamChanged(ConnectivityManager$3 self, Network network) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "onUpstreamChanged",
                    onUpstreamChangedSiteType(),
                    onUpstreamChangedHandle()),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, network);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType onUpstreamChangedSiteType() {
    Class<?>[] parameters = {ConnectivityManager$3.class, Network.class};
    return MethodType.methodType(void.class, parameters);
  }

  // Cell 4: after findSpecial adds the receiver, the handle type (ConnectivityManager$3,
  // Network)void equals onUpstreamChangedSiteType.
  private static MethodHandle onUpstreamChangedHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        ConnectivityManager$3.class,
                        "$$robo$$android_net_ConnectivityManager_3$onUpstreamChanged",
                        onUpstreamChangedType(),
                        ConnectivityManager$3.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType onUpstreamChangedType() {
    Class<?>[] parameters = {Network.class};
    return MethodType.methodType(void.class, parameters);
  }

  // Cell 5 links the initializing site with no extra bootstrap argument; its target takes this
  // instance and returns the object kept in __robo_data__.
  private static Object invokeInitializing(ConnectivityManager$3 self) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                5,
                Linkage.site(
                    bootstrapInitHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initializingSiteType()),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      // The (Object) cast is needed so invokeExact sees the Object return type of
      // initializingSiteType.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  // Cell 6: InvokeDynamicSupport.bootstrapInit with the three-parameter bootstrap shape, used with
  // no bound arguments.
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initializingSiteType() {
    Class<?>[] parameters = {ConnectivityManager$3.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /** Lazily linked call sites and method handles, one cell each. */
  private static final class Linkage {
    /**
     * Seven slots, indices 0 to 6: constructor site, bootstrap handle, constructor body,
     * onUpstreamChanged site, its body, initializing site, bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    /**
     * On success value holds the site or handle and error is null; on failure value is null and
     * error is set.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps only the first entry stored in a cell; a thread that loses the race
     * reads back the winner's entry, so all callers share one site and one outcome.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A cached failure is rethrown on every call, so a cell that failed once never retries.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs the bootstrap with (lookup, name, site type, extra arguments) and requires a CallSite
     * whose target type equals arguments[2], the site type. Errors pass through unwrapped;
     * anything else, including the ClassCastException and WrongMethodTypeException thrown here, is
     * wrapped in BootstrapMethodError, which callers cache as a LinkageError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is returned as is; otherwise NoSuchMethodException maps to
     * NoSuchMethodError, IllegalAccessException to IllegalAccessError, NoSuchFieldException to
     * NoSuchFieldError, and any other type to IncompatibleClassChangeError, with the cause
     * chained.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The cast is erased, so the original throwable leaves unchanged; the RuntimeException
      // return type only lets callers write throw pass(...), and no value is ever returned.
      throw (T) thrown;
    }
  }
}
