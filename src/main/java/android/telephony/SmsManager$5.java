/*
 * Holds the arguments of a data-SMS send and acts on the outcome of a subscription lookup.
 * onSuccess sends the data to the given subscription through the ISms service, and onFailure
 * passes context and sentIntent to SmsManager.access$200. The two-argument-plus constructor,
 * onSuccess and onFailure do no work themselves: each calls a CallSite built by Robolectric's
 * InvokeDynamicSupport, and that CallSite is linked to the matching private $$robo$$ method. The
 * nested Linkage class builds each call site or method handle lazily and caches it in one of nine
 * shared slots. A linking failure is cached too, and the same error is thrown again on every later
 * call.
 */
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

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SmsManager$5 implements SmsManager.SubscriptionResolverResult, ShadowedObject{
/**
 * Set once by $$robo$init from the slot-7 call site and returned by $$robo$getData. A non-null
 * value means setup has already run for this instance.
 */
public Object __robo_data__;
      /**
       * Only smsManager is assigned directly here. The other seven fields are assigned by the
       * private constructor body, which runs only through the call site in slot 0.
       */
      public SmsManager$5(SmsManager smsManager, String destinationAddress, String scAddress, short destinationPort, byte[] data, PendingIntent sentIntent, PendingIntent deliveryIntent, Context context){
            this.smsManager = smsManager;
            // Runs before invokeConstructor, so __robo_data__ is already set when the constructor
            // call site first runs.
            $$robo$init();
            invokeConstructor(this, smsManager, destinationAddress, scAddress, destinationPort, data, sentIntent, deliveryIntent, context);
        }

/**
 * Found by name in constructorHandle, so renaming it makes findSpecial fail, and slot 2 then
 * caches a NoSuchMethodError for every later construction.
 */
private void $$robo$$android_telephony_SmsManager_5$__constructor__(SmsManager smsManager, String destinationAddress, String scAddress, short destinationPort, byte[] data, PendingIntent sentIntent, PendingIntent deliveryIntent, Context context){
    this.destinationAddress = destinationAddress;
    this.scAddress = scAddress;
    this.destinationPort = destinationPort;
    this.data = data;
    this.sentIntent = sentIntent;
    this.deliveryIntent = deliveryIntent;
    this.context = context;
}
/**
 * These fields keep the send parameters until the resolver calls onSuccess or onFailure; the
 * no-argument constructor leaves them null or zero.
 */
String destinationAddress;
String scAddress;
/**
 * Stored signed: port 65535 is held as -1, and onSuccess masks it back to 65535.
 */
short destinationPort;
byte[] data;
PendingIntent sentIntent;
PendingIntent deliveryIntent;
Context context;
SmsManager smsManager;
/**
 * Only RemoteException is caught, so an exception thrown by getISmsServiceOrThrow itself reaches
 * the caller of onSuccess.
 */
private final void $$robo$$android_telephony_SmsManager_5$onSuccess(int subId){
    try {
                ISms iSms = SmsManager.getISmsServiceOrThrow();
                // destinationPort & 0xFFFF widens the short without sign extension, so -1 becomes
                // 65535 and not -1.
                iSms.sendDataForSubscriber(subId,
                        ActivityThread.currentPackageName(), destinationAddress, scAddress,
                        destinationPort & 0xFFFF, data, sentIntent, deliveryIntent);
            } catch (RemoteException e) {
                Log.e("SmsManager", "sendDataMessage: Couldn't send SMS - Exception: " + e.getMessage());
                // Runs after the log line and receives sentIntent only; deliveryIntent is not
                // passed.
                SmsManager.access$100(sentIntent);
            }
}
/**
 * Nothing is sent on this path; context and sentIntent go to SmsManager.access$200.
 */
private final void $$robo$$android_telephony_SmsManager_5$onFailure(){
    SmsManager.access$200(context, sentIntent);
}

/**
 * Forwards to the private constructor body with the arguments in the same order.
 */
private void __constructor__(SmsManager smsManager, String destinationAddress, String scAddress, short destinationPort, byte[] data, PendingIntent sentIntent, PendingIntent deliveryIntent, Context context) { $$robo$$android_telephony_SmsManager_5$__constructor__(smsManager, destinationAddress, scAddress, destinationPort, data, sentIntent, deliveryIntent, context); }
/**
 * Links slot 0 on first use with the name "__constructor__", and bootstrapSite checks that the
 * target's type equals constructorType. If linking throws a LinkageError, it is cached and thrown
 * again on each later construction without another attempt.
 */
static private void invokeConstructor(SmsManager$5 receiver, SmsManager smsManager, String destinationAddress, String scAddress, short destinationPort, byte[] data, PendingIntent sentIntent, PendingIntent deliveryIntent, Context context) {
      Linkage link = Linkage.cells.get( 0 );
      if (link == null) {
        try {
          link = Linkage.keep( 0, Linkage.bootstrapSite( bootstrapHandle(),  MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle() ), null );
        } catch (LinkageError cause) {
          link = Linkage.keep( 0, null, cause );
        }
      }
      try {
        CallSite site = (CallSite) link.get();
        // invokeExact needs the static argument types to match constructorType exactly; for
        // example, passing destinationPort as an int would throw WrongMethodTypeException.
        site.getTarget().invokeExact( receiver, smsManager, destinationAddress, scAddress, destinationPort, data, sentIntent, deliveryIntent, context );
      } catch(Throwable ex) {
        // rethrow throws ex itself, unchanged and unchecked; the throw keyword here only ends the
        // block for flow analysis.
        throw Linkage.rethrow( ex );
      }
  }
  /**
   * InvokeDynamicSupport.bootstrap takes a trailing int. insertArguments binds 0 at position 4,
   * which leaves the four-parameter bootstrapType shape. Slot 1 is shared by the constructor,
   * onSuccess and onFailure sites.
   */
  static private MethodHandle bootstrapHandle() {
    Linkage link = Linkage.cells.get( 1 );
    if (link == null) {
      try {
        link = Linkage.keep(
          1,
          MethodHandles.insertArguments(MethodHandles.lookup().findStatic( InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class) ), 4, 0),
          null );
      } catch (ReflectiveOperationException e) {
        // failure turns reflection exceptions into LinkageErrors, for example
        // NoSuchMethodException into NoSuchMethodError.
        link = Linkage.keep( 1, null, Linkage.failure( e ) );
      } catch (LinkageError cause) {
        link = Linkage.keep( 1, null, cause );
      }
    }
    return (MethodHandle) link.get();
  }
  static private MethodType bootstrapType() {
    return MethodType.methodType(
      CallSite.class,
      new Class<?>[] {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class
      }
    );
  }
  /**
   * Puts the receiver first and then the constructor arguments; this must equal the type of
   * constructorHandle.
   */
  static private MethodType constructorType() {
    return MethodType.methodType(
      void.class,
      new Class<?>[] {
        SmsManager$5.class,
        SmsManager.class,
        String.class,
        String.class,
        short.class,
        byte[].class,
        PendingIntent.class,
        PendingIntent.class,
        Context.class
      }
    );
  }
  /**
   * findSpecial with SmsManager$5 as the caller gives a non-virtual handle to the private body.
   * Its type adds the receiver in front of constructorImplType, so it equals constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage link = Linkage.cells.get( 2 );
    if (link == null) {
      try {
        link = Linkage.keep(
          2,
          MethodHandles.lookup().findSpecial( SmsManager$5.class, "$$robo$$android_telephony_SmsManager_5$__constructor__", constructorImplType(), SmsManager$5.class ),
          null );
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep( 2, null, Linkage.failure( e ) );
      } catch (LinkageError cause) {
        link = Linkage.keep( 2, null, cause );
      }
    }
    return (MethodHandle) link.get();
  }
  private static MethodType constructorImplType() {
    return MethodType.methodType(
      void.class,
      new Class<?>[] {
        SmsManager.class,
        String.class,
        String.class,
        short.class,
        byte[].class,
        PendingIntent.class,
        PendingIntent.class,
        Context.class
      }
    );
  }

public void onSuccess(int subId) { invokeOnSuccess(this, subId); }
/**
 * Same lazy-link pattern as invokeConstructor, using slot 3 for the call site and slot 4 for the
 * handle.
 */
static private void invokeOnSuccess(SmsManager$5 receiver, int subId) {
      Linkage link = Linkage.cells.get( 3 );
      if (link == null) {
        try {
          link = Linkage.keep( 3, Linkage.bootstrapSite( bootstrapHandle(),  MethodHandles.lookup(), "onSuccess", onSuccessType(), onSuccessHandle() ), null );
        } catch (LinkageError cause) {
          link = Linkage.keep( 3, null, cause );
        }
      }
      try {
        CallSite site = (CallSite) link.get();
        site.getTarget().invokeExact( receiver, subId );
      } catch(Throwable ex) {
        throw Linkage.rethrow( ex );
      }
  }
  static private MethodType onSuccessType() {
    return MethodType.methodType(
      void.class,
      new Class<?>[] {
        SmsManager$5.class,
        int.class
      }
    );
  }
  /**
   * The handle's type becomes (SmsManager$5,int)void once the receiver is added, which matches
   * onSuccessType.
   */
  private static MethodHandle onSuccessHandle() {
    Linkage link = Linkage.cells.get( 4 );
    if (link == null) {
      try {
        link = Linkage.keep(
          4,
          MethodHandles.lookup().findSpecial( SmsManager$5.class, "$$robo$$android_telephony_SmsManager_5$onSuccess", onSuccessImplType(), SmsManager$5.class ),
          null );
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep( 4, null, Linkage.failure( e ) );
      } catch (LinkageError cause) {
        link = Linkage.keep( 4, null, cause );
      }
    }
    return (MethodHandle) link.get();
  }
  private static MethodType onSuccessImplType() {
    return MethodType.methodType(
      void.class,
      new Class<?>[] {
        int.class
      }
    );
  }

public void onFailure() { invokeOnFailure(this); }
/**
 * Slot 5 caches the onFailure call site, and slot 6 caches its handle.
 */
static private void invokeOnFailure(SmsManager$5 receiver) {
      Linkage link = Linkage.cells.get( 5 );
      if (link == null) {
        try {
          link = Linkage.keep( 5, Linkage.bootstrapSite( bootstrapHandle(),  MethodHandles.lookup(), "onFailure", onFailureType(), onFailureHandle() ), null );
        } catch (LinkageError cause) {
          link = Linkage.keep( 5, null, cause );
        }
      }
      try {
        CallSite site = (CallSite) link.get();
        site.getTarget().invokeExact( receiver );
      } catch(Throwable ex) {
        throw Linkage.rethrow( ex );
      }
  }
  static private MethodType onFailureType() {
    return MethodType.methodType(
      void.class,
      new Class<?>[] {
        SmsManager$5.class
      }
    );
  }
  private static MethodHandle onFailureHandle() {
    Linkage link = Linkage.cells.get( 6 );
    if (link == null) {
      try {
        link = Linkage.keep(
          6,
          MethodHandles.lookup().findSpecial( SmsManager$5.class, "$$robo$$android_telephony_SmsManager_5$onFailure", onFailureImplType(), SmsManager$5.class ),
          null );
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep( 6, null, Linkage.failure( e ) );
      } catch (LinkageError cause) {
        link = Linkage.keep( 6, null, cause );
      }
    }
    return (MethodHandle) link.get();
  }
  /**
   * The empty list is correct: findSpecial adds the receiver, which gives (SmsManager$5)void,
   * matching onFailureType.
   */
  private static MethodType onFailureImplType() {
    return MethodType.methodType(
      void.class,
      new Class<?>[] {
      }
    );
  }

/**
 * Only runs setup; every send field stays null or 0 until assigned elsewhere.
 */
public SmsManager$5(){
        $$robo$init();
    }

/**
 * Idempotent: a second call returns early, so __robo_data__ is computed at most once per instance.
 */
protected void $$robo$init(){
        if (__robo_data__ != null) {
            return;
        }
                __robo_data__ = invokeInit(this);
    }

public Object $$robo$getData(){
            return __robo_data__;
        }
/**
 * Passes no implementation handle to bootstrapSite. args[2] is then initType, so the target must
 * have type (SmsManager$5)Object.
 */
static private Object invokeInit(SmsManager$5 receiver) {
    Linkage link = Linkage.cells.get( 7 );
    if (link == null) {
      try {
        link = Linkage.keep( 7, Linkage.bootstrapSite( initBootstrapHandle(),  MethodHandles.lookup(), "initializing", initType() ), null );
      } catch (LinkageError cause) {
        link = Linkage.keep( 7, null, cause );
      }
    }
    try {
      CallSite site = (CallSite) link.get();
      // The (Object) cast makes the call-site return type match initType, which invokeExact
      // requires.
      return (Object) site.getTarget().invokeExact( receiver );
    } catch(Throwable ex) {
      throw Linkage.rethrow( ex );
    }
  }
  /**
   * Unlike slot 1, bootstrapInit is used without a bound trailing argument.
   */
  static private MethodHandle initBootstrapHandle() {
    Linkage link = Linkage.cells.get( 8 );
    if (link == null) {
      try {
        link = Linkage.keep(
          8,
          MethodHandles.lookup().findStatic( InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType() ),
          null );
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep( 8, null, Linkage.failure( e ) );
      } catch (LinkageError cause) {
        link = Linkage.keep( 8, null, cause );
      }
    }
    return (MethodHandle) link.get();
  }
  static private MethodType bootstrapInitType() {
    return MethodType.methodType(
      CallSite.class,
      new Class<?>[] {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class
      }
    );
  }
  static private MethodType initType() {
    return MethodType.methodType(
      Object.class,
      new Class<?>[] {
        SmsManager$5.class
      }
    );
  }

private static final class Linkage {

  /**
   * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 onSuccess site, 4
   * onSuccess handle, 5 onFailure site, 6 onFailure handle, 7 init site, 8 init bootstrap handle.
   */
  static final AtomicReferenceArray<Linkage> cells =
      new AtomicReferenceArray<Linkage>(9);

  /**
   * Each caller shown sets either value or error and leaves the other null.
   */
  final Object value;
  final LinkageError error;

  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  /**
   * compareAndSet only fills an empty slot. If another thread stored first, its entry is returned
   * and this result is dropped, so racing threads all use the same Linkage.
   */
  static Linkage keep(int i, Object value, LinkageError error) {
    cells.compareAndSet(i, null, new Linkage(value, error));
    return cells.get(i);
  }

  /**
   * A cached error is thrown on every call, not just the first.
   */
  Object get() {
    if (error != null) throw error;
    return value;
  }

  /**
   * args[0] is the Lookup, args[1] the name and args[2] the expected MethodType. The
   * ClassCastException and WrongMethodTypeException thrown inside the try are not Errors, so they
   * reach the caller wrapped in a BootstrapMethodError.
   */
  static Object bootstrapSite(MethodHandle handle, Object... args) {
    try {
      Object site = handle.invokeWithArguments(args);
      if (!(site instanceof CallSite)) throw new ClassCastException();
      if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
      return site;
    } catch (Error e) {
      throw e;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }

  /**
   * Rejects any handle with fewer than two parameters or a first parameter that is not Lookup. It
   * then runs the result through an identity handle on args[2], which is treated as a Class.
   */
  static Object bootstrapConstant(MethodHandle handle, Object... args) {
    try {
      if (handle.type().parameterCount() < 2
          || handle.type().parameterType(0) != MethodHandles.Lookup.class)
        throw new BootstrapMethodError();
      return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
    } catch (Error e) {
      throw e;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }

  /**
   * Returns an existing LinkageError cause unchanged. Otherwise it picks a subtype, defaulting to
   * IncompatibleClassChangeError, and sets its cause to the underlying cause, or to the exception
   * itself when there is none.
   */
  static LinkageError failure(ReflectiveOperationException cause) {
    if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
    LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
    if (cause instanceof IllegalAccessException) e = new IllegalAccessError(cause.getMessage());
    if (cause instanceof NoSuchMethodException) e = new NoSuchMethodError(cause.getMessage());
    if (cause instanceof NoSuchFieldException) e = new NoSuchFieldError(cause.getMessage());
    e.initCause(cause.getCause() == null ? cause : cause.getCause());
    return e;
  }

  // Rethrows any throwable unchecked.
  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    // T is inferred as RuntimeException at each call, and the cast is erased, so checked
    // throwables pass through without a ClassCastException.
    throw (T) t;
  }
}
}
