/*
 * Receives the Bluetooth manager's service callbacks for one adapter. When the service comes up,
 * it stores the service under the adapter's write lock, forwards the event to each proxy callback,
 * and re-registers the shared metadata listener for every device in the static listener map. When
 * the service goes down, it clears the service and LE state, then forwards the event. The public
 * callbacks and the constructor do not run this logic directly: each calls a static link method
 * that, on first use, gets a CallSite from Robolectric's InvokeDynamicSupport bootstrap, passing a
 * handle to the matching private $$robo$$ method, caches it in a shared slot array, and invokes
 * its target.
 */
package android.bluetooth;

import android.os.RemoteException;
import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Handlers for Bluetooth service up/down events of the adapter.
 */
public class BluetoothAdapter$2 extends IBluetoothManagerCallback.Stub implements ShadowedObject {

    /**
     * Set once by $$robo$init from linkInitializing and returned by $$robo$getData; null until
     * then.
     */
    public Object __robo_data__;

/**
 * Assigned only by the one-argument constructor, before linkConstructor runs; the no-argument
 * constructor leaves it null.
 */
BluetoothAdapter adapter;

/**
 * The body is empty because the public constructor assigns the adapter field itself; this method
 * runs only as the target reached through linkConstructor.
 */
private void $$robo$$android_bluetooth_BluetoothAdapter_2$__constructor__ ( BluetoothAdapter adapter ) {
    // nop the default constructor
}

private final void $$robo$$android_bluetooth_BluetoothAdapter_2$onBluetoothServiceUp ( IBluetooth bluetoothService ) {
    Log.d("BluetoothAdapter", "onBluetoothServiceUp: " + bluetoothService);

    // The write lock is held only for the assignment and released before any callback is notified,
    // so callbacks run without it.
    adapter.mServiceLock.writeLock().lock();
    adapter.mService = bluetoothService;
    adapter.mServiceLock.writeLock().unlock();
    // Locking the list object keeps it stable while iterating, against any code that adds or
    // removes entries under the same monitor.
    synchronized (adapter.mProxyServiceStateCallbacks) {
        for (IBluetoothManagerCallback cb : adapter.mProxyServiceStateCallbacks) {
            // An exception from one callback is logged and swallowed, so the remaining callbacks
            // are still notified; null entries are logged and skipped.
            try {
                if (cb != null) {
                    cb.onBluetoothServiceUp(bluetoothService);
                } else {
                    Log.d("BluetoothAdapter", "onBluetoothServiceUp: cb is null!");
                }
            } catch (Exception e) {
                Log.e("BluetoothAdapter", "", e);
            }
        }
    }

    synchronized (BluetoothAdapter.sMetadataListeners) {
        // Only the device keys are used: the same static listener is registered with the newly
        // stored service once per device, and the pair value is ignored. A RemoteException for one
        // device is logged and the loop moves on to the next.
        BluetoothAdapter.sMetadataListeners.forEach((device, pair) -> {
            try {
                adapter.mService.registerMetadataListener(BluetoothAdapter.sBluetoothMetadataListener, device);
            } catch (RemoteException e) {
                Log.e("BluetoothAdapter", "Failed to register metadata listener", e);
            }
        });
    }
}

private final void $$robo$$android_bluetooth_BluetoothAdapter_2$onBluetoothServiceDown (  ) {
    // Logged before the field is cleared, so the message shows the service being dropped.
    Log.d("BluetoothAdapter", "onBluetoothServiceDown: " + adapter.mService);

    // The finally block releases the write lock even if a cleanup call throws. Clearing the
    // service, the LE scan clients, the static advertiser and the static scanner all happens in
    // one write-lock hold.
    try {
        adapter.mServiceLock.writeLock().lock();
        adapter.mService = null;
        if (adapter.mLeScanClients != null) adapter.mLeScanClients.clear();
            if (BluetoothAdapter.sBluetoothLeAdvertiser != null) BluetoothAdapter.sBluetoothLeAdvertiser.cleanup();
            if (BluetoothAdapter.sBluetoothLeScanner != null) BluetoothAdapter.sBluetoothLeScanner.cleanup();

    } finally {
        adapter.mServiceLock.writeLock().unlock();
    }

    // Same pattern as for service up: each non-null callback is notified, and failures are logged
    // without stopping the loop.
    synchronized (adapter.mProxyServiceStateCallbacks) {
        for (IBluetoothManagerCallback cb : adapter.mProxyServiceStateCallbacks) {
            try {
                if (cb != null) {
                    cb.onBluetoothServiceDown();
                } else {
                    Log.d("BluetoothAdapter", "onBluetoothServiceDown: cb is null!");
                }
            } catch (Exception e) {
                Log.e("BluetoothAdapter", "", e);
            }
        }
    }
}

private final void $$robo$$android_bluetooth_BluetoothAdapter_2$onBrEdrDown (  ) {
    // nothing to do
}

private void __constructor__ ( BluetoothAdapter adapter ) {
    $$robo$$android_bluetooth_BluetoothAdapter_2$__constructor__(adapter);
}

/**
 * Order matters: the adapter is stored first, $$robo$init fills __robo_data__, and only then does
 * linkConstructor run the private constructor body through its call site.
 */
public BluetoothAdapter$2 ( BluetoothAdapter adapter ) {
    super();
    this.adapter = adapter;
    $$robo$init();
    linkConstructor(this, adapter);
}

@Override
public void onBluetoothServiceUp ( IBluetooth bluetooth ) {
    // The Binder stub delivers incoming callbacks here; each public callback only forwards itself
    // and its arguments to its link method.
    linkServiceUp(this, bluetooth);
}

@Override
public void onBluetoothServiceDown (  ) {
    linkServiceDown(this);
}

@Override
public void onBrEdrDown (  ) {
    linkBrEdrDown(this);
}

/**
 * Runs only $$robo$init, so adapter stays null and the private constructor body is never reached.
 */
public BluetoothAdapter$2 (  ) {
    $$robo$init();
}

@Override
protected void $$robo$init (  ) {
    // The null check means repeated calls keep the first data object instead of linking again.
    if (__robo_data__ == null) {
        __robo_data__ = linkInitializing(this);
    }
}

@Override
public Object $$robo$getData (  ) {
    return __robo_data__;
}

/**
 * Slots are used as follows: 0 holds the constructor site, 1 the bootstrap handle, 2 the
 * constructor target, 3 and 4 the service-up site and target, 5 and 6 the service-down site and
 * target, 7 and 8 the BR/EDR-down site and target, 9 the initializing site, and 10 the init
 * bootstrap handle. Being static, these slots are shared by all instances.
 */
private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);

/**
 * Each Linkage holds either a linked value or the LinkageError that linking raised; get returns
 * the value or rethrows the error.
 */
private static final class Linkage {

private final Object value;
private final LinkageError error;

private Linkage(Object value, LinkageError error) {
  this.value = value;
  this.error = error;
}

static Linkage keep(int cell, Object value, LinkageError error) {
  // compareAndSet installs only into an empty slot. If two threads link the same slot at once, the
  // loser's result is dropped and both return the winner's Linkage, so each slot settles on
  // exactly one outcome.
  cells.compareAndSet(cell, null, new Linkage(value, error));
  return cells.get(cell);
}

Object get() {
  if (error != null) throw error;
  return value;
}

/**
 * args are lookup, name, type, then any extra arguments, so args[2] is the requested MethodType.
 * For service up that type is (BluetoothAdapter$2, IBluetooth)void. A call site whose target has
 * any other type raises WrongMethodTypeException, which is not an Error and so ends up wrapped in
 * BootstrapMethodError, as does a non-CallSite result.
 */
static Object site(MethodHandle bootstrap, Object... args) {
  try {
    Object result = bootstrap.invokeWithArguments(args);
    if (!(result instanceof CallSite)) {
      throw new ClassCastException();
    }
    if (!((CallSite) result).getTarget().type().equals(args[2])) {
      throw new WrongMethodTypeException();
    }
    return result;
  } catch (Error e) {
    throw e;
  } catch (Throwable t) {
    throw new BootstrapMethodError(t);
  }
}

static Object constant(MethodHandle bootstrap, Object... args) {
  try {
    if (bootstrap.type().parameterCount() < 2
        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
      throw new BootstrapMethodError();
    }
    return MethodHandles.identity((Class<?>) args[2])
        .invoke(bootstrap.invokeWithArguments(args));
  } catch (Error e) {
    throw e;
  } catch (Throwable t) {
    throw new BootstrapMethodError(t);
  }
}

@SuppressWarnings("unchecked")
static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
  throw (T) t;
}

/**
 * If the reflective exception wraps a LinkageError, that error is reused. Otherwise, a
 * NoSuchMethodException with no cause, for example, becomes a NoSuchMethodError with the same
 * message and the exception itself as its cause.
 */
static LinkageError failure(ReflectiveOperationException cause) {
  if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();

  LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
  // The three exception types are siblings, so at most one of these checks matches; anything else
  // keeps IncompatibleClassChangeError.
  if (cause instanceof IllegalAccessException) e = new IllegalAccessError(cause.getMessage());
  if (cause instanceof NoSuchMethodException) e = new NoSuchMethodError(cause.getMessage());
  if (cause instanceof NoSuchFieldException) e = new NoSuchFieldError(cause.getMessage());
  e.initCause(cause.getCause() == null ? cause : cause.getCause());

  return e;
}
}

private static void linkConstructor( BluetoothAdapter$2 self, BluetoothAdapter adapter ) {
  Linkage linkage = cells.get(0);
  // A LinkageError from linking, including BootstrapMethodError from Linkage.site or errors from
  // the handle lookups, is cached in the slot, so later calls rethrow it without retrying.
  if (linkage == null) {
    try {
      linkage = Linkage.keep(
          0,
          Linkage.site(bootstrapHandle(),
              MethodHandles.lookup(),
              "__constructor__",
              constructorSiteType(),
              implConstructorHandle()),
          null);
    } catch (LinkageError e) {
      linkage = Linkage.keep(0, null, e);
    }
  }
  try {
    CallSite site = (CallSite) linkage.get();
    // invokeExact needs the exact static type (BluetoothAdapter$2, BluetoothAdapter)void, matching
    // constructorSiteType.
    site.getTarget().invokeExact(self, adapter);
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }
}

private static MethodHandle bootstrapHandle() {
  Linkage linkage = cells.get(1);
  if (linkage == null) {
    try {
      // InvokeDynamicSupport.bootstrap is found with a trailing int parameter, and insertArguments
      // binds position 4 to 0. That leaves a four-parameter handle matching bootstrapType, which
      // is shared by slots 0, 3, 5 and 7.
      linkage = Linkage.keep(
          1,
          MethodHandles.insertArguments(MethodHandles.lookup()
              .findStatic(
                  InvokeDynamicSupport.class,
                  "bootstrap",
                  bootstrapType().appendParameterTypes(int.class)), 4, 0),
          null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(1, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(1, null, e);
    }
  }
  return (MethodHandle) linkage.get();
}

private static MethodType bootstrapType() {
  return MethodType.methodType(
      CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class);
}

private static MethodType constructorSiteType() {
  return MethodType.methodType(void.class, BluetoothAdapter$2.class, BluetoothAdapter.class);
}

private static MethodHandle implConstructorHandle() {
  Linkage linkage = cells.get(2);
  if (linkage == null) {
    try {
      // findSpecial with this class as the caller gives non-virtual access to the private method.
      // The receiver is prepended, so the handle type (BluetoothAdapter$2, BluetoothAdapter)void
      // equals the site type that Linkage.site checks.
      linkage = Linkage.keep(
          2,
          MethodHandles.lookup()
              .findSpecial(
                  BluetoothAdapter$2.class,
                  "$$robo$$android_bluetooth_BluetoothAdapter_2$__constructor__",
                  implConstructorType(),
                  BluetoothAdapter$2.class),
          null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(2, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(2, null, e);
    }
  }
  return (MethodHandle) linkage.get();
}

private static MethodType implConstructorType() {
  return MethodType.methodType(void.class, BluetoothAdapter.class);
}

/**
 * Same scheme as linkConstructor, using slot 3 for the site and slot 4 for the private service-up
 * target.
 */
private static void linkServiceUp( BluetoothAdapter$2 self, IBluetooth bluetooth ) {
  Linkage linkage = cells.get(3);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(
          3,
          Linkage.site(bootstrapHandle(),
              MethodHandles.lookup(),
              "onBluetoothServiceUp",
              serviceUpSiteType(),
              implServiceUpHandle()),
          null);
    } catch (LinkageError e) {
      linkage = Linkage.keep(3, null, e);
    }
  }
  try {
    CallSite site = (CallSite) linkage.get();
    site.getTarget().invokeExact(self, bluetooth);
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }
}

private static MethodType serviceUpSiteType() {
  return MethodType.methodType(void.class, BluetoothAdapter$2.class, IBluetooth.class);
}

private static MethodHandle implServiceUpHandle() {
  Linkage linkage = cells.get(4);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(
          4,
          MethodHandles.lookup()
              .findSpecial(
                  BluetoothAdapter$2.class,
                  "$$robo$$android_bluetooth_BluetoothAdapter_2$onBluetoothServiceUp",
                  implServiceUpType(),
                  BluetoothAdapter$2.class),
          null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(4, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(4, null, e);
    }
  }
  return (MethodHandle) linkage.get();
}

private static MethodType implServiceUpType() {
  return MethodType.methodType(void.class, IBluetooth.class);
}

/**
 * Slots 5 and 6; voidSelfType is shared with linkBrEdrDown because both callbacks take only the
 * receiver.
 */
private static void linkServiceDown( BluetoothAdapter$2 self ) {
  Linkage linkage = cells.get(5);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(
          5,
          Linkage.site(bootstrapHandle(),
              MethodHandles.lookup(),
              "onBluetoothServiceDown",
              voidSelfType(),
              implServiceDownHandle()),
          null);
    } catch (LinkageError e) {
      linkage = Linkage.keep(5, null, e);
    }
  }
  try {
    CallSite site = (CallSite) linkage.get();
    site.getTarget().invokeExact(self);
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }
}

private static MethodType voidSelfType() {
  return MethodType.methodType(void.class, BluetoothAdapter$2.class);
}

private static MethodHandle implServiceDownHandle() {
  Linkage linkage = cells.get(6);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(
          6,
          MethodHandles.lookup()
              .findSpecial(
                  BluetoothAdapter$2.class,
                  "$$robo$$android_bluetooth_BluetoothAdapter_2$onBluetoothServiceDown",
                  noArgsType(),
                  BluetoothAdapter$2.class),
          null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(6, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(6, null, e);
    }
  }
  return (MethodHandle) linkage.get();
}

private static MethodType noArgsType() {
  return MethodType.methodType(void.class);
}

/**
 * Slots 7 and 8; the target is the empty private onBrEdrDown, so only linking can fail here.
 */
private static void linkBrEdrDown( BluetoothAdapter$2 self ) {
  Linkage linkage = cells.get(7);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(
          7,
          Linkage.site(bootstrapHandle(),
              MethodHandles.lookup(),
              "onBrEdrDown",
              voidSelfType(),
              implBrEdrDownHandle()),
          null);
    } catch (LinkageError e) {
      linkage = Linkage.keep(7, null, e);
    }
  }
  try {
    CallSite site = (CallSite) linkage.get();
    site.getTarget().invokeExact(self);
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }
}

private static MethodHandle implBrEdrDownHandle() {
  Linkage linkage = cells.get(8);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(
          8,
          MethodHandles.lookup()
              .findSpecial(
                  BluetoothAdapter$2.class,
                  "$$robo$$android_bluetooth_BluetoothAdapter_2$onBrEdrDown",
                  noArgsType(),
                  BluetoothAdapter$2.class),
          null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(8, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(8, null, e);
    }
  }
  return (MethodHandle) linkage.get();
}

/**
 * Unlike the other link methods, this one passes no target handle: the three-argument
 * bootstrapInit alone decides the call site. The Object it returns becomes __robo_data__.
 */
private static Object linkInitializing(BluetoothAdapter$2 self) {
  Linkage linkage = cells.get(9);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(
          9,
          Linkage.site(bootstrapInitHandle(),
              MethodHandles.lookup(),
              "initializing",
              initializingType()),
          null);
    } catch (LinkageError e) {
      linkage = Linkage.keep(9, null, e);
    }
  }
  try {
    CallSite site = (CallSite) linkage.get();
    return (Object) site.getTarget().invokeExact(self);
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }
}

private static MethodHandle bootstrapInitHandle() {
  Linkage linkage = cells.get(10);
  if (linkage == null) {
    try {
      // bootstrapInit is looked up with its own three-parameter type, so no argument is bound,
      // unlike the main bootstrap.
      linkage = Linkage.keep(
          10,
          MethodHandles.lookup()
              .findStatic(
                  InvokeDynamicSupport.class,
                  "bootstrapInit",
                  bootstrapInitType()),
          null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(10, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(10, null, e);
    }
  }
  return (MethodHandle) linkage.get();
}

private static MethodType bootstrapInitType() {
  return MethodType.methodType(
      CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
}

private static MethodType initializingType() {
  return MethodType.methodType(Object.class, BluetoothAdapter$2.class);
}
}
