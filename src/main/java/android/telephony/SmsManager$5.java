package android.telephony;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.android.internal.telephony.ISms;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;

public class SmsManager$5 implements SmsManager.SubscriptionResolverResult, ShadowedObject{
public java.lang.Object __robo_data__;
      public SmsManager$5(android.telephony.SmsManager p1, java.lang.String p2, java.lang.String p3, short p4, byte[] p5, android.app.PendingIntent p6, android.app.PendingIntent p7, android.content.Context p8){
            // smsManager is set before $$robo$init() and before the constructor body is
            // dispatched. The other fields are set only inside that body.
            smsManager = p1;
            $$robo$init();
            invokeConstructor(this, p1, p2, p3, p4, p5, p6, p7, p8);
        }

private void $$robo$$android_telephony_SmsManager_5$__constructor__(android.telephony.SmsManager p1, java.lang.String p2, java.lang.String p3, short p4, byte[] p5, android.app.PendingIntent p6, android.app.PendingIntent p7, android.content.Context p8){
    destinationAddress = p2;
    scAddress = p3;
    destinationPort = p4;
    data = p5;
    sentIntent = p6;
    deliveryIntent = p7;
    context = p8;
}
java.lang.String destinationAddress;
java.lang.String scAddress;
short destinationPort;
byte[] data;
android.app.PendingIntent sentIntent;
android.app.PendingIntent deliveryIntent;
android.content.Context context;
android.telephony.SmsManager smsManager;
private final void $$robo$$android_telephony_SmsManager_5$onSuccess(int subId){
    try {
                ISms iSms = SmsManager.getISmsServiceOrThrow();
                // A short is signed, so the mask is what makes the port an unsigned value from 0
                // to 65535. For example, a port held as (short) -1 is passed as 65535. Without the
                // mask, sign extension would pass -1.
                iSms.sendDataForSubscriber(subId,
                        ActivityThread.currentPackageName(), destinationAddress, scAddress,
                        destinationPort & 0xFFFF, data, sentIntent, deliveryIntent);
            } catch (RemoteException e) {
                // A remote failure is logged and handled here rather than rethrown, so onSuccess
                // returns normally to its caller.
                Log.e("SmsManager", "sendDataMessage: Couldn't send SMS - Exception: " + e.getMessage());
                SmsManager.access$100(sentIntent);
            }
}
private final void $$robo$$android_telephony_SmsManager_5$onFailure(){
    // onFailure sends nothing. It passes only the context and sentIntent on.
    SmsManager.access$200(context, sentIntent);
}

private void __constructor__(android.telephony.SmsManager p1, java.lang.String p2, java.lang.String p3, short p4, byte[] p5, android.app.PendingIntent p6, android.app.PendingIntent p7, android.content.Context p8) { $$robo$$android_telephony_SmsManager_5$__constructor__(p1, p2, p3, p4, p5, p6, p7, p8); }
static private void invokeConstructor(android.telephony.SmsManager$5 receiver, android.telephony.SmsManager p1, java.lang.String p2, java.lang.String p3, short p4, byte[] p5, android.app.PendingIntent p6, android.app.PendingIntent p7, android.content.Context p8) {
      Linkage link = Linkage.cells.get( 0 );
      if (link == null) {
        try {
          link = Linkage.keep( 0, Linkage.bootstrapSite( bootstrapHandle(),  java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle() ), null );
        } catch (LinkageError cause) {
          link = Linkage.keep( 0, null, cause );
        }
      }
      try {
        CallSite site = (CallSite) link.get();
        final MethodHandle mh = site.getTarget();
        // invokeExact needs the argument types to match constructorType() exactly, with the
        // receiver first, so the parameters must keep their declared static types.
        mh.invokeExact( receiver, p1, p2, p3, p4, p5, p6, p7, p8 );
      } catch(Throwable ex) {
        throw Linkage.rethrow( ex );
      }
  }
  static private MethodHandle bootstrapHandle() {
    Linkage link = Linkage.cells.get( 1 );
    if (link == null) {
      try {
        link = Linkage.keep(
          1,
          java.lang.invoke.MethodHandles.insertArguments(java.lang.invoke.MethodHandles.lookup().findStatic( org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class) ), 4, 0),
          null );
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep( 1, null, Linkage.failure( e ) );
      } catch (LinkageError cause) {
        link = Linkage.keep( 1, null, cause );
      }
    }
    return (java.lang.invoke.MethodHandle) link.get();
  }
  static private java.lang.invoke.MethodType bootstrapType() {
    return MethodType.methodType(
      CallSite.class,
      new Class<?>[] {
        java.lang.invoke.MethodHandles.Lookup.class,
        String.class,
        java.lang.invoke.MethodType.class,
        MethodHandle.class
      }
    );
  }
  static private java.lang.invoke.MethodType constructorType() {
    return MethodType.methodType(
      Void.TYPE,
      new Class<?>[] {
        android.telephony.SmsManager$5.class,
        android.telephony.SmsManager.class,
        String.class,
        String.class,
        Short.TYPE,
        byte[].class,
        android.app.PendingIntent.class,
        android.app.PendingIntent.class,
        android.content.Context.class
      }
    );
  }
  private static MethodHandle constructorHandle() {
    Linkage link = Linkage.cells.get( 2 );
    if (link == null) {
      try {
        link = Linkage.keep(
          2,
          java.lang.invoke.MethodHandles.lookup().findSpecial( android.telephony.SmsManager$5.class, "$$robo$$android_telephony_SmsManager_5$__constructor__", constructorImplType(), android.telephony.SmsManager$5.class ),
          null );
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep( 2, null, Linkage.failure( e ) );
      } catch (LinkageError cause) {
        link = Linkage.keep( 2, null, cause );
      }
    }
    return (java.lang.invoke.MethodHandle) link.get();
  }
  private static java.lang.invoke.MethodType constructorImplType() {
    return MethodType.methodType(
      Void.TYPE,
      new Class<?>[] {
        android.telephony.SmsManager.class,
        String.class,
        String.class,
        Short.TYPE,
        byte[].class,
        android.app.PendingIntent.class,
        android.app.PendingIntent.class,
        android.content.Context.class
      }
    );
  }

public void onSuccess(int p1) { invokeOnSuccess(SmsManager$5.this, p1); }
static private void invokeOnSuccess(android.telephony.SmsManager$5 receiver, int p1) {
      Linkage link = Linkage.cells.get( 3 );
      if (link == null) {
        try {
          link = Linkage.keep( 3, Linkage.bootstrapSite( bootstrapHandle(),  java.lang.invoke.MethodHandles.lookup(), "onSuccess", onSuccessType(), onSuccessHandle() ), null );
        } catch (LinkageError cause) {
          link = Linkage.keep( 3, null, cause );
        }
      }
      try {
        CallSite site = (CallSite) link.get();
        final MethodHandle mh = site.getTarget();
        mh.invokeExact( receiver, p1 );
      } catch(Throwable ex) {
        throw Linkage.rethrow( ex );
      }
  }
  static private java.lang.invoke.MethodType onSuccessType() {
    return MethodType.methodType(
      Void.TYPE,
      new Class<?>[] {
        android.telephony.SmsManager$5.class,
        Integer.TYPE
      }
    );
  }
  private static MethodHandle onSuccessHandle() {
    Linkage link = Linkage.cells.get( 4 );
    if (link == null) {
      try {
        link = Linkage.keep(
          4,
          java.lang.invoke.MethodHandles.lookup().findSpecial( android.telephony.SmsManager$5.class, "$$robo$$android_telephony_SmsManager_5$onSuccess", onSuccessImplType(), android.telephony.SmsManager$5.class ),
          null );
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep( 4, null, Linkage.failure( e ) );
      } catch (LinkageError cause) {
        link = Linkage.keep( 4, null, cause );
      }
    }
    return (java.lang.invoke.MethodHandle) link.get();
  }
  private static java.lang.invoke.MethodType onSuccessImplType() {
    return MethodType.methodType(
      Void.TYPE,
      new Class<?>[] {
        Integer.TYPE
      }
    );
  }

public void onFailure() { invokeOnFailure(SmsManager$5.this); }
static private void invokeOnFailure(android.telephony.SmsManager$5 receiver) {
      Linkage link = Linkage.cells.get( 5 );
      if (link == null) {
        try {
          link = Linkage.keep( 5, Linkage.bootstrapSite( bootstrapHandle(),  java.lang.invoke.MethodHandles.lookup(), "onFailure", onFailureType(), onFailureHandle() ), null );
        } catch (LinkageError cause) {
          link = Linkage.keep( 5, null, cause );
        }
      }
      try {
        CallSite site = (CallSite) link.get();
        final MethodHandle mh = site.getTarget();
        mh.invokeExact( receiver );
      } catch(Throwable ex) {
        throw Linkage.rethrow( ex );
      }
  }
  static private java.lang.invoke.MethodType onFailureType() {
    return MethodType.methodType(
      Void.TYPE,
      new Class<?>[] {
        android.telephony.SmsManager$5.class
      }
    );
  }
  private static MethodHandle onFailureHandle() {
    Linkage link = Linkage.cells.get( 6 );
    if (link == null) {
      try {
        link = Linkage.keep(
          6,
          java.lang.invoke.MethodHandles.lookup().findSpecial( android.telephony.SmsManager$5.class, "$$robo$$android_telephony_SmsManager_5$onFailure", onFailureImplType(), android.telephony.SmsManager$5.class ),
          null );
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep( 6, null, Linkage.failure( e ) );
      } catch (LinkageError cause) {
        link = Linkage.keep( 6, null, cause );
      }
    }
    return (java.lang.invoke.MethodHandle) link.get();
  }
  private static java.lang.invoke.MethodType onFailureImplType() {
    return MethodType.methodType(
      Void.TYPE,
      new Class<?>[] {
      }
    );
  }

/**
 * This constructor only runs init, so every captured field stays null or zero.
 */
public SmsManager$5(){
        $$robo$init();
    }

protected void $$robo$init(){
        // This makes init idempotent. A second call, for example from another constructor path,
        // keeps the data from the first call.
        if (__robo_data__ != null) {
            return;
        }
                __robo_data__ = invokeInit(this);
    }

public java.lang.Object $$robo$getData(){
            return __robo_data__;
        }
static private java.lang.Object invokeInit(android.telephony.SmsManager$5 receiver) {
    Linkage link = Linkage.cells.get( 7 );
    if (link == null) {
      try {
        link = Linkage.keep( 7, Linkage.bootstrapSite( initBootstrapHandle(),  java.lang.invoke.MethodHandles.lookup(), "initializing", initType() ), null );
      } catch (LinkageError cause) {
        link = Linkage.keep( 7, null, cause );
      }
    }
    try {
      CallSite site = (CallSite) link.get();
      final MethodHandle mh = site.getTarget();
      return (java.lang.Object) mh.invokeExact( receiver );
    } catch(Throwable ex) {
      throw Linkage.rethrow( ex );
    }
  }
  static private MethodHandle initBootstrapHandle() {
    Linkage link = Linkage.cells.get( 8 );
    if (link == null) {
      try {
        link = Linkage.keep(
          8,
          java.lang.invoke.MethodHandles.lookup().findStatic( org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType() ),
          null );
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep( 8, null, Linkage.failure( e ) );
      } catch (LinkageError cause) {
        link = Linkage.keep( 8, null, cause );
      }
    }
    return (java.lang.invoke.MethodHandle) link.get();
  }
  static private java.lang.invoke.MethodType bootstrapInitType() {
    return MethodType.methodType(
      CallSite.class,
      new Class<?>[] {
        java.lang.invoke.MethodHandles.Lookup.class,
        String.class,
        java.lang.invoke.MethodType.class
      }
    );
  }
  static private java.lang.invoke.MethodType initType() {
    return MethodType.methodType(
      Object.class,
      new Class<?>[] {
        android.telephony.SmsManager$5.class
      }
    );
  }

private static final class Linkage {

  /**
   * Each index from 0 to 8 belongs to exactly one lookup in this class. Reusing an index would
   * hand one call the handle meant for another.
   */
  static final AtomicReferenceArray<Linkage> cells =
      new AtomicReferenceArray<Linkage>(9);

  final Object value;
  final LinkageError error;

  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  static Linkage keep(int i, Object value, LinkageError error) {
    Linkage linkage = new Linkage(value, error);
    // Only the first Linkage stored at an index is kept, so threads that race here all get back
    // the same one, even if their own was thrown away. A stored error is kept as well, so a failed
    // lookup is never retried and every later get() throws the same error.
    cells.compareAndSet(i, null, linkage);
    return cells.get(i);
  }

  Object get() {
    if (error != null) throw error;
    return value;
  }

  static Object bootstrapSite(MethodHandle handle, Object... args) {
    Object site;
    try {
      site = handle.invokeWithArguments(args);
      if (!(site instanceof CallSite)) throw new ClassCastException();
      // args holds the lookup, the name and the requested type, in that order. The site is
      // rejected unless its target type matches the requested type exactly, because the caller
      // then uses invokeExact with that type.
      if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
    } catch (Error e) {
      throw e;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
    return site;
  }

  static Object bootstrapConstant(MethodHandle handle, Object... args) {
    Object constant;
    try {
      // The handle must take at least two parameters, and its first parameter must be a Lookup.
      // Otherwise it fails before anything is invoked.
      if (handle.type().parameterCount() < 2
          || handle.type().parameterType(0) != MethodHandles.Lookup.class)
        throw new BootstrapMethodError();
      constant =
          MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
    } catch (Error e) {
      throw e;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
    return constant;
  }

  static LinkageError failure(ReflectiveOperationException cause) {
    // A reflective failure that already wraps a LinkageError is returned as it is. Otherwise it
    // becomes the nearest LinkageError subtype, and IncompatibleClassChangeError is used when none
    // of the checks below match.
    if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
    LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
    if (cause instanceof IllegalAccessException) e = new IllegalAccessError(cause.getMessage());
    if (cause instanceof NoSuchMethodException) e = new NoSuchMethodError(cause.getMessage());
    if (cause instanceof NoSuchFieldException) e = new NoSuchFieldError(cause.getMessage());
    // The cause is kept so the underlying reason stays in the stack trace.
    e.initCause(cause.getCause() == null ? cause : cause.getCause());
    return e;
  }

  // Rethrows any throwable unchecked.
  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    // This never returns. The declared RuntimeException return type lets callers write "throw
    // Linkage.rethrow(ex)", which makes it clear to the compiler that the path ends there, even
    // for a checked exception.
    throw (T) t;
  }
}
}
