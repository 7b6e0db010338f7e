/*
 * Carries the parameters of one multipart text message and, as a SubscriptionResolverResult,
 * either sends them through the ISms service for the resolved subscription id or passes the sent
 * intents to SmsManager's static helpers when resolution or sending fails. The constructor,
 * onSuccess and onFailure do not run their bodies directly: each links, once per class, a CallSite
 * built by InvokeDynamicSupport over a handle to the matching private $$robo$$ method, then
 * invokes that site's target. Linking results, errors included, sit in the static cells array, so
 * every instance and thread reuses the first result for a cell. Construction sets smsManager,
 * fills __robo_data__ through the "initializing" site, and only then copies the remaining
 * arguments into fields.
 */
package android.telephony;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.android.internal.telephony.ISms;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SmsManager$3
  implements SmsManager.SubscriptionResolverResult, ShadowedObject
{

  /**
   * Copies every argument except manager into fields; manager is stored by the public constructor
   * instead.
   */
  private void $$robo$$android_telephony_SmsManager_3$__constructor__(SmsManager manager, String packageName, String destinationAddress, String scAddress, List parts, List sentIntents, List deliveryIntents, boolean persistMessage, Context context)
  {
    this.packageName = packageName;
    this.destinationAddress = destinationAddress;
    this.scAddress = scAddress;
    this.parts = parts;
    this.sentIntents = sentIntents;
    this.deliveryIntents = deliveryIntents;
    this.persistMessage = persistMessage;
    this.context = context;
  }

  /**
   * Calls the body directly, without going through a call site.
   */
  private void __constructor__(SmsManager manager, String packageName, String destinationAddress, String scAddress, List parts, List sentIntents, List deliveryIntents, boolean persistMessage, Context context)
  {
    $$robo$$android_telephony_SmsManager_3$__constructor__(manager, packageName, destinationAddress, scAddress, parts, sentIntents, deliveryIntents, persistMessage, context);
  }

  public SmsManager$3(SmsManager manager, String packageName, String destinationAddress, String scAddress, List parts, List sentIntents, List deliveryIntents, boolean persistMessage, Context context)
  {
    this.smsManager = manager;
    // Runs before linkConstructor, so __robo_data__ is set while the message fields are still
    // null; they are filled only when the constructor site's target runs.
    $$robo$init();
    linkConstructor(manager, packageName, destinationAddress, scAddress, parts, sentIntents, deliveryIntents, persistMessage, context);
  }

  @Override
  public void onSuccess(int subId)
  {
    linkOnSuccess(subId);
  }

  /**
   * Exceptions other than RemoteException, including any thrown while fetching the service, are
   * not caught here and leave through linkOnSuccess unchanged.
   */
  private final void $$robo$$android_telephony_SmsManager_3$onSuccess(int subId)
  {
    try
    {
      ISms iSms = SmsManager.getISmsServiceOrThrow();
      iSms.sendMultipartTextForSubscriber(subId, this.packageName, this.destinationAddress, this.scAddress, this.parts, this.sentIntents, this.deliveryIntents, this.persistMessage);
    }
    catch (RemoteException e)
    {
      Log.e("SmsManager", "sendMultipartTextMessageInternal: Couldn't send SMS - " + e.getMessage());
      // Runs only after a RemoteException, once the failure is logged; the message's sentIntents
      // list is handed to SmsManager's helper.
      SmsManager.access$300(this.sentIntents);
    }
  }

  @Override
  public void onFailure()
  {
    linkOnFailure();
  }

  /**
   * No service call happens on this path; only context and sentIntents are used.
   */
  private final void $$robo$$android_telephony_SmsManager_3$onFailure()
  {
    SmsManager.access$400(this.context, this.sentIntents);
  }

  SmsManager smsManager;
  String packageName;
  String destinationAddress;
  String scAddress;
  List parts;
  List sentIntents;
  List deliveryIntents;
  boolean persistMessage;
  Context context;
  /**
   * Set once per instance by $$robo$init and returned by $$robo$getData.
   */
  public Object __robo_data__;
  // One cell per linked call site or method handle, filled once and shared.
  private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

  /**
   * Only fills __robo_data__; all message fields stay null, and persistMessage stays false.
   */
  public SmsManager$3() {
    $$robo$init();
  }

  protected void $$robo$init() {
    // The null check makes repeated calls harmless: the public constructor calls this once, and a
    // second call changes nothing.
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing();
    }
  }

  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }

  private void linkConstructor(SmsManager manager, String packageName, String destinationAddress, String scAddress, List parts, List sentIntents, List deliveryIntents, boolean persistMessage, Context context)
  {
    // Cells 0 to 8 each belong to one link: 0, 3, 5 and 7 are call sites, 2, 4 and 6 are target
    // handles, 1 and 8 are bootstraps. A new link needs a new index and a larger array.
    Linkage linked = cells.get(0);
    if (linked == null) {
      try
      {
        // createCallSite passes (lookup, "__constructor__", site type, target handle) to the
        // bootstrap and then requires that the site's target type equal arguments[2], here
        // constructorSiteType. That type is the handle type with SmsManager$3 prepended as the
        // receiver.
        linked = Linkage.keep(0, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null);
      }
      catch (LinkageError error)
      {
        // Storing the error means later calls rethrow that same error from get() instead of
        // linking again. Errors that are not LinkageErrors are not stored and propagate on each
        // attempt.
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the static argument types to match the site type exactly. linked.get()
    // throws the stored error if linking failed.
    try
    {
      ((CallSite) linked.get()).getTarget().invokeExact(this, manager, packageName, destinationAddress, scAddress, parts, sentIntents, deliveryIntents, persistMessage, context);
    }
    catch (Throwable thrown)
    {
      // Lets checked throwables from invokeExact escape unchanged, without a throws clause.
      throw Linkage.rethrow(thrown);
    }
  }

  private static MethodHandle bootstrapHandle()
  {
    Linkage linked = cells.get(1);
    if (linked == null) {
      try
      {
        // Looks up bootstrap with the four bootstrapType parameters plus a trailing int, then
        // binds 0 at position 4. The handle left over takes the four arguments that createCallSite
        // passes.
        linked = Linkage.keep(1, MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
      }
      catch (ReflectiveOperationException error)
      {
        // failure turns the reflective exception into the matching LinkageError so it can be
        // cached like any other link error.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(1, null, error);
      }
    }
    // Cells 0, 3 and 5 all build their sites from this one shared handle.
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
  }

  private static MethodType constructorSiteType()
  {
    return MethodType.methodType(void.class, new Class<?>[] { SmsManager$3.class, SmsManager.class, String.class, String.class, String.class, List.class, List.class, List.class, boolean.class, Context.class });
  }

  private static MethodHandle constructorHandle()
  {
    Linkage linked = cells.get(2);
    if (linked == null) {
      try
      {
        // With SmsManager$3 as the special caller, findSpecial can reach the private method, and
        // the handle takes the receiver first. This gives (SmsManager$3, SmsManager, String,
        // ...)void, matching constructorSiteType.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SmsManager$3.class, "$$robo$$android_telephony_SmsManager_3$__constructor__", constructorHandleType(), SmsManager$3.class), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Holds no receiver parameter, because findSpecial adds it to the handle's type.
   */
  private static MethodType constructorHandleType() {
    return MethodType.methodType(void.class, new Class<?>[] { SmsManager.class, String.class, String.class, String.class, List.class, List.class, List.class, boolean.class, Context.class });
  }

  private void linkOnSuccess(int subId)
  {
    Linkage linked = cells.get(3);
    if (linked == null) {
      try
      {
        // Site type (SmsManager$3, int)void must equal the target type that findSpecial gives
        // onSuccessHandleType.
        linked = Linkage.keep(3, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "onSuccess", onSuccessSiteType(), onSuccessHandle()), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(3, null, error);
      }
    }
    try
    {
      ((CallSite) linked.get()).getTarget().invokeExact(this, subId);
    }
    catch (Throwable thrown)
    {
      throw Linkage.rethrow(thrown);
    }
  }

  private static MethodType onSuccessSiteType()
  {
    return MethodType.methodType(void.class, new Class<?>[] { SmsManager$3.class, int.class });
  }

  private static MethodHandle onSuccessHandle()
  {
    Linkage linked = cells.get(4);
    if (linked == null) {
      try
      {
        // Becomes (SmsManager$3, int)void once findSpecial adds the receiver.
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(SmsManager$3.class, "$$robo$$android_telephony_SmsManager_3$onSuccess", onSuccessHandleType(), SmsManager$3.class), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType onSuccessHandleType() {
    return MethodType.methodType(void.class, new Class<?>[] { int.class });
  }

  private void linkOnFailure()
  {
    Linkage linked = cells.get(5);
    if (linked == null) {
      try
      {
        // Same linking pattern with no arguments besides the receiver: the site type is
        // (SmsManager$3)void.
        linked = Linkage.keep(5, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "onFailure", onFailureSiteType(), onFailureHandle()), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(5, null, error);
      }
    }
    try
    {
      ((CallSite) linked.get()).getTarget().invokeExact(this);
    }
    catch (Throwable thrown)
    {
      throw Linkage.rethrow(thrown);
    }
  }

  private static MethodType onFailureSiteType()
  {
    return MethodType.methodType(void.class, new Class<?>[] { SmsManager$3.class });
  }

  private static MethodHandle onFailureHandle()
  {
    Linkage linked = cells.get(6);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(SmsManager$3.class, "$$robo$$android_telephony_SmsManager_3$onFailure", onFailureHandleType(), SmsManager$3.class), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType onFailureHandleType() {
    return MethodType.methodType(void.class, new Class<?>[0]);
  }

  private Object linkInitializing()
  {
    Linkage linked = cells.get(7);
    if (linked == null) {
      try
      {
        // Uses the three-argument bootstrapInit, so no target handle is passed; arguments[2] is
        // initializingSiteType, and that becomes the type checked against the target.
        linked = Linkage.keep(7, Linkage.createCallSite(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(7, null, error);
      }
    }
    try
    {
      // The (Object) cast makes the call's return type match the site's Object return, which
      // invokeExact requires.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(this);
    }
    catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  private static MethodHandle initializingBootstrapHandle()
  {
    Linkage linked = cells.get(8);
    if (linked == null) {
      try
      {
        // Unlike bootstrapHandle, nothing is bound here: bootstrapInit is used with exactly the
        // three bootstrapInitType parameters.
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType initializingSiteType() {
    return MethodType.methodType(Object.class, new Class<?>[] { SmsManager$3.class });
  }

  // Holds either a linked value or the error raised while linking it.
  private static final class Linkage
  {
    /**
     * Each Linkage made by the shown callers has either a value or an error, never both.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    // Stores the first result for the cell and returns whichever one won.
    static Linkage keep(int cell, Object value, LinkageError error) {
      // Two threads may both run the bootstrap, but only the first Linkage stored survives; the
      // other thread's result is dropped, so every caller uses the same call site.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get()
    {
      if (this.error != null) {
        // The same error instance is thrown on every later call for this cell.
        throw this.error;
      }
      return this.value;
    }

    static Object createCallSite(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // The array is spread into separate arguments: lookup, name, type and, for most sites, a
        // target handle.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the site type. A mismatch raises WrongMethodTypeException, a
        // RuntimeException, which the catch below wraps in BootstrapMethodError, as it does the
        // ClassCastException.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error)
      {
        // Errors, LinkageErrors included, pass through unwrapped; only other throwables are
        // wrapped.
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // Requires at least two parameters and a Lookup first; otherwise it fails with
        // BootstrapMethodError.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
        {
          throw new BootstrapMethodError();
        }
        // Running the bootstrap's result through identity(arguments[2]) with invoke converts it to
        // that class. A result of the wrong reference type fails with ClassCastException, which
        // ends up wrapped in BootstrapMethodError.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown)
    {
      // A cause that is already a LinkageError is returned as it is, without a new wrapper.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // Default for other reflective failures; for example, a NoSuchMethodException becomes a
      // NoSuchMethodError with the same message.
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
      // Chains the original cause if there is one, and otherwise the reflective exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable unchecked; the return type lets callers write "throw rethrow(...)".
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
      throws T
    {
      // The cast to T is erased, so this throws the given throwable unchecked and never returns
      // normally.
      throw (T) thrown;
    }
  }
}
