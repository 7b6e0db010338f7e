/*
 * Receives a tethering entitlement result through ResultReceiver and passes only the result code
 * to the caller's listener on the caller's executor, ignoring the Bundle. The public constructor
 * gives the Handler to ResultReceiver, then routes construction and every onReceiveResult call
 * through call sites linked lazily with Robolectric's InvokeDynamicSupport. Those sites are cached
 * in static Linkage cells shared by all instances, and their default targets are the private
 * $$robo$$ methods holding the real bodies. Instance data from an initializing site is created
 * before the constructor call is routed.
 */
package android.net;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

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
 * Extension of ResultReceiver that forwards the tethering entitlement result to the listener.
 */
@SuppressWarnings({"unchecked", "UnnecessaryParentheses"})
public class ConnectivityManager$4 extends ResultReceiver implements ShadowedObject {
  // Per-instance data from the initializing call site; null until $$robo$init first runs.
  public Object __robo_data__;
  Executor executor;
  ConnectivityManager.OnTetheringEntitlementResultListener listener;
  // The routed constructor body ignores cm, so the public constructor is the only place this field
  // is set.
  ConnectivityManager connectivityManager;

  // Real constructor body: keeps only the executor and listener; cm and handler are accepted so
  // the signature matches the constructor site type, and the handler has already gone to
  // ResultReceiver.
  private void $$robo$$android_net_ConnectivityManager_4$__constructor__(
      ConnectivityManager cm,
      Handler handler,
      Executor executor,
      ConnectivityManager.OnTetheringEntitlementResultListener listener) {
    this.executor = executor;
    this.listener = listener;
  }

  // Real result body. Only resultCode reaches the listener; resultData is dropped. The Binder
  // calling identity is cleared while the task is handed to the executor, and the listener runs
  // whenever the executor runs the task.
  private final void $$robo$$android_net_ConnectivityManager_4$onReceiveResult(
      int resultCode, Bundle resultData) {
    Binder.withCleanCallingIdentity(
        () -> executor.execute(() -> listener.onTetheringEntitlementResult(resultCode)));
  }

  private void __constructor__(
      ConnectivityManager cm,
      Handler handler,
      Executor executor,
      ConnectivityManager.OnTetheringEntitlementResultListener listener) {
    $$robo$$android_net_ConnectivityManager_4$__constructor__(cm, handler, executor, listener);
  }

  public ConnectivityManager$4(
      ConnectivityManager cm,
      Handler handler,
      Executor executor,
      ConnectivityManager.OnTetheringEntitlementResultListener listener) {
    // ResultReceiver uses this handler to choose the thread that delivers results to
    // onReceiveResult.
    super(handler);
    connectivityManager = cm;
    // Runs before the routed constructor so __robo_data__ is set when the constructor site's
    // target receives this instance.
    $$robo$init();
    invokeConstructor(this, cm, handler, executor, listener);
  }

  @Override
  protected void onReceiveResult(int resultCode, Bundle resultData) {
    // The call site in cell 3 decides what runs, by default the private body that posts the code
    // to the executor.
    invokeOnReceiveResult(this, resultCode, resultData);
  }

  // Sets up instance data only; executor, listener and connectivityManager stay null.
  public ConnectivityManager$4() {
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
      ConnectivityManager$4 self,
      ConnectivityManager cm,
      Handler handler,
      Executor executor,
      ConnectivityManager.OnTetheringEntitlementResultListener listener) {
    // Cell 0 holds the linked constructor site, built on first use; if linking throws a
    // LinkageError, that error is cached so every later construction rethrows it without trying
    // again.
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
    // invokeExact demands that these five static argument types match constructorSiteType exactly,
    // or it throws WrongMethodTypeException.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, cm, handler, executor, listener);
    } catch (Throwable thrown) {
      // Rethrows the target's throwable unchanged, even a checked one.
      throw Linkage.pass(thrown);
    }
  }

  // Finds InvokeDynamicSupport.bootstrap typed as bootstrapType plus a trailing int and binds that
  // int at position 4 to 0, so the cached handle in cell 1 takes the four arguments Linkage.site
  // supplies.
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
        // Reflective failures are mapped to the matching LinkageError before caching.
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

  // Receiver first, then the real body's four parameters; Linkage.site checks the linked target
  // against exactly this type.
  private static MethodType constructorSiteType() {
    Class<?>[] parameters = {
      ConnectivityManager$4.class,
      ConnectivityManager.class,
      Handler.class,
      Executor.class,
      ConnectivityManager.OnTetheringEntitlementResultListener.class
    };
    return MethodType.methodType(void.class, parameters);
  }

  // findSpecial binds the private body directly and prepends the receiver, turning the
  // four-parameter constructorType into the five-parameter constructorSiteType. Cached in cell 2.
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        ConnectivityManager$4.class,
                        "$$robo$$android_net_ConnectivityManager_4$__constructor__",
                        constructorType(),
                        ConnectivityManager$4.class),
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
      ConnectivityManager.class,
      Handler.class,
      Executor.class,
      ConnectivityManager.OnTetheringEntitlementResultListener.class
    };
    return MethodType.methodType(void.class, parameters);
  }

  // Cell 3 links the name onReceiveResult to the private result body, the same way
  // invokeConstructor links cell 0.
  private static void invokeOnReceiveResult(
      ConnectivityManager$4 self, int resultCode, Bundle resultData) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "onReceiveResult",
                    onReceiveResultSiteType(),
                    onReceiveResultHandle()),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    // The int and Bundle arguments must keep exactly the types in onReceiveResultSiteType for
    // invokeExact to accept the call.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, resultCode, resultData);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType onReceiveResultSiteType() {
    Class<?>[] parameters = {ConnectivityManager$4.class, int.class, Bundle.class};
    return MethodType.methodType(void.class, parameters);
  }

  // Cell 4: findSpecial adds the receiver to (int, Bundle)void, giving the (ConnectivityManager$4,
  // int, Bundle)void that onReceiveResultSiteType expects.
  private static MethodHandle onReceiveResultHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        ConnectivityManager$4.class,
                        "$$robo$$android_net_ConnectivityManager_4$onReceiveResult",
                        onReceiveResultType(),
                        ConnectivityManager$4.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType onReceiveResultType() {
    Class<?>[] parameters = {int.class, Bundle.class};
    return MethodType.methodType(void.class, parameters);
  }

  // Cell 5 links the initializing site with no extra bootstrap argument; its target maps this
  // instance to the object kept in __robo_data__.
  private static Object invokeInitializing(ConnectivityManager$4 self) {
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
      // The (Object) cast makes the call's static return type match initializingSiteType, as
      // invokeExact requires.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  // Cell 6: InvokeDynamicSupport.bootstrapInit with the three-parameter bootstrap shape and no
  // bound arguments.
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
    Class<?>[] parameters = {ConnectivityManager$4.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /** Lazily linked call sites and method handles, one cell each. */
  private static final class Linkage {
    /**
     * Seven slots, indices 0 to 6, one per cached site or handle; shared by every instance of this
     * class.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    /**
     * Set when linking succeeded; null when error holds the cached failure.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first entry stored in a cell survives compareAndSet; every caller reads back that
     * entry, so racing threads end up with the same site or the same error.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Throws the cached failure on every call instead of retrying the link.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Invokes the bootstrap, then rejects a result that is not a CallSite or whose target type
     * differs from arguments[2], the site type. Errors propagate as is; any other throwable is
     * wrapped in BootstrapMethodError so callers catch and cache it as a LinkageError.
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
     * Returns a LinkageError cause unchanged; otherwise picks NoSuchMethodError,
     * IllegalAccessError or NoSuchFieldError by exception type, defaulting to
     * IncompatibleClassChangeError, and chains the cause or the exception itself.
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
      // Erasure turns the cast into a no-op, so the original throwable propagates; the declared
      // return type exists only so callers can write throw.
      throw (T) thrown;
    }
  }
}
