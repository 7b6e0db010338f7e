/*
 * Runs the show or hide animation of window insets. When onReady delivers a
 * WindowInsetsAnimationController, it sets the owning InsetsController's target visibility, then
 * drives an ObjectAnimator between the hidden and shown insets. Cancelling stops that animator,
 * and finishing resets the owner's direction and finishes the controller. Each entry point goes
 * through a static invoke helper, which links a CallSite once through Robolectric's
 * InvokeDynamicSupport bootstrap and then calls its target with invokeExact. Linked sites, handles
 * and linking errors are cached in Linkage.cells, so later calls reuse the first result, or
 * rethrow the first error.
 */
package android.view;

import android.animation.ObjectAnimator;
import android.graphics.Insets;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class InsetsController$1  implements WindowInsetsAnimationControlListener, ShadowedObject{
	
	/**
	 * Per-instance data from the "initializing" call site; it stays null until $$robo$init runs,
	 * and $$robo$getData returns it.
	 */
	public Object __robo_data__  ;
	
	private WindowInsetsAnimationController mController;
	private ObjectAnimator mAnimator;
	/**
	 * Direction of the animation: true animates from hidden to shown insets, false the reverse; it
	 * also decides the mask passed to finish.
	 */
	boolean show ;
	int types ;
	/**
	 * Owning controller; only the four-argument public constructor assigns it, so the no-argument
	 * constructor leaves it null.
	 */
	InsetsController insetsController ;
	
	private void $$robo$$android_view_InsetsController_1$__constructor__(InsetsController insetsController, boolean show, int types){
		this.show =show;
		this.types = types;
	}
	
	private final void $$robo$$android_view_InsetsController_1$onReady(
            WindowInsetsAnimationController controller, int types) {
		mController = controller;
		if (show) { // reset target visibility
			insetsController.showDirectly(types);
		} else {
			insetsController.hideDirectly(types);
		}

		// The start and end Insets swap with the direction, and InsetsController.sEvaluator
		// interpolates between them while the animator updates the controller through
		// InsetsController.InsetsProperty.
		mAnimator = ObjectAnimator.ofObject(controller /* target */, new InsetsController.InsetsProperty(),
				InsetsController.sEvaluator, show
				? new Insets[] { controller.getHiddenStateInsets(), controller.getShownStateInsets() }
				: new Insets[] { controller.getShownStateInsets(), controller.getHiddenStateInsets() });

		mAnimator.setDuration(show
				? InsetsController.ANIMATION_DURATION_SHOW_MS
				: InsetsController.ANIMATION_DURATION_HIDE_MS);
		mAnimator.setInterpolator(InsetsController.INTERPOLATOR);
		// The listener is added before start(), so it is registered for every callback the
		// animator sends from the first frame on.
		mAnimator.addListener(new InsetsController$1$1(this));
		mAnimator.start();
    }
    
    /**
     * The framework also cancels before onReady, when it has no control to hand out; then no
     * animator exists yet.
     */
    private final void $$robo$$android_view_InsetsController_1$onCancelled() {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
	}
    
    private final void $$robo$$android_view_InsetsController_1$onAnimationFinish() {
		// Clears the owner's direction before finishing, so the owner no longer records an
		// animation in progress once the controller completes.
		insetsController.mAnimationDirection = InsetsController.DIRECTION_NONE;
		// Showing passes the animated types as the final shown mask, and hiding passes 0; for
		// example types 3 gives finish(3) when showing and finish(0) when hiding.
		mController.finish(show ? types : 0);
	}

	private void __constructor__(InsetsController insetsController, boolean show, int types) {
		$$robo$$android_view_InsetsController_1$__constructor__(insetsController, show, types);
	}
	
    public InsetsController$1(InsetsController insetsController,boolean show, int types){
		// This must be set here, before init and the redirected constructor run, because the inner
		// constructor only stores show and types and ignores insetsController.
		this.insetsController = insetsController;
		// Data is set up before the redirected constructor runs, so the linked constructor target
		// already sees __robo_data__ filled in.
		$$robo$init();
		invokeConstructor(this, insetsController, show, types);
	}

	@Override
	public void onReady(WindowInsetsAnimationController controller, int types) {
		// The call goes through the linked call site, not straight to the private body, so the
		// bootstrap's target decides what runs.
		invokeOnReady(this, controller, types);
	}

	@Override
	public void onCancelled() {
		invokeOnCancelled(this);
	}
    
    final void onAnimationFinish() {
		invokeOnAnimationFinish(this);
	}

	/**
	 * Sets up only the per-instance data; show stays false, types 0, and insetsController null.
	 */
	public InsetsController$1() {
		$$robo$init();
	}

	protected void $$robo$init() {
		// The null check makes this idempotent, so a second call keeps the data from the first.
		if (__robo_data__ == null) {
			__robo_data__ = invokeInitializing(this);
		}
	}

	public Object $$robo$getData() {
		return __robo_data__;
	}

	/**
	 * Uses cell 0. On first use it links a site from the bootstrap handle, this class's lookup,
	 * the name, the call type and the private method handle. A LinkageError is cached too, so
	 * every later call rethrows that same error instead of linking again.
	 */
	private static void invokeConstructor(InsetsController$1 self, InsetsController insetsController, boolean show, int types) {
		Linkage withSite = Linkage.cells.get(0);
		if (withSite == null) {
			try {
				// If two threads race here, keep's compareAndSet stores only one entry, and both
				// threads go on with that stored entry.
				withSite = Linkage.keep(0,
					Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorSpecialHandle()),
					null);
			}
			catch (LinkageError e) {
				withSite = Linkage.keep(0, null, e);
			}
		}
		// get() throws any cached linking error before invocation; invokeExact needs the argument
		// types to match constructorType exactly.
		try {
			((CallSite)withSite.get()).getTarget().invokeExact(self, insetsController, show, types);
		}
		catch (Throwable throwable) {
			// pass rethrows the target's throwable unchanged and unchecked, so callers see the
			// original exception rather than a wrapper.
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage cached = Linkage.cells.get(1);
		if (cached == null) {
			try {
				// The looked-up bootstrap takes five parameters; binding 0 at index 4, right after
				// the four in bootstrapType, leaves a four-parameter handle for Linkage.site.
				MethodHandle bootstrap = MethodHandles.insertArguments(MethodHandles.lookup()
				.findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0);
				cached = Linkage.keep(1, bootstrap, null);
			}
			catch (ReflectiveOperationException e) {
				// Reflective failures are turned into a LinkageError, so every cell holds either a
				// value or a LinkageError.
				cached = Linkage.keep(1, null, Linkage.failure(e));
			}
			catch (LinkageError e) {
				cached = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle)cached.get();
	}

	/**
	 * Matches the bootstrap signature (Lookup, String, MethodType, MethodHandle) returning a
	 * CallSite, less the last int (0: not native) that bootstrapHandle inserts.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameterTypes = {
			MethodHandles.Lookup.class,
			String.class,
			MethodType.class,
			MethodHandle.class
		};
		return MethodType.methodType(CallSite.class, parameterTypes);
	}

	private static MethodType constructorType() {
		// The leading InsetsController$1 is the receiver; Linkage.site requires the linked
		// target's type to equal this exactly.
		Class<?>[] parameterTypes = {InsetsController$1.class, InsetsController.class, boolean.class, int.class};
		return MethodType.methodType(void.class, parameterTypes);
	}

	private static MethodHandle constructorSpecialHandle() {
		Linkage cached = Linkage.cells.get(2);
		if (cached == null) {
			try {
				// findSpecial with this class as caller gives a non-virtual handle to the private
				// body, and the handle's type gains a leading receiver, giving
				// constructorTargetType plus InsetsController$1.
				MethodHandle special = MethodHandles.lookup()
				.findSpecial(InsetsController$1.class, "$$robo$$android_view_InsetsController_1$__constructor__", constructorTargetType(), InsetsController$1.class);
				cached = Linkage.keep(2, special, null);
			}
			catch (ReflectiveOperationException e) {
				cached = Linkage.keep(2, null, Linkage.failure(e));
			}
			catch (LinkageError e) {
				cached = Linkage.keep(2, null, e);
			}
		}
		return (MethodHandle)cached.get();
	}

	private static MethodType constructorTargetType() {
		Class<?>[] parameterTypes = {InsetsController.class, boolean.class, int.class};
		return MethodType.methodType(void.class, parameterTypes);
	}

	/**
	 * Same pattern as invokeConstructor, using cell 3 for the site and cell 4 for the private
	 * onReady handle.
	 */
	private static void invokeOnReady(InsetsController$1 self, WindowInsetsAnimationController controller, int types) {
		Linkage withSite = Linkage.cells.get(3);
		if (withSite == null) {
			try {
				withSite = Linkage.keep(3,
					Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onReady", onReadyType(), onReadySpecialHandle()),
					null);
			}
			catch (LinkageError e) {
				withSite = Linkage.keep(3, null, e);
			}
		}
		try {
			((CallSite)withSite.get()).getTarget().invokeExact(self, controller, types);
		}
		catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodType onReadyType() {
		Class<?>[] parameterTypes = {InsetsController$1.class, WindowInsetsAnimationController.class, int.class};
		return MethodType.methodType(void.class, parameterTypes);
	}

	private static MethodHandle onReadySpecialHandle() {
		Linkage cached = Linkage.cells.get(4);
		if (cached == null) {
			try {
				MethodHandle special = MethodHandles.lookup()
				.findSpecial(InsetsController$1.class, "$$robo$$android_view_InsetsController_1$onReady", onReadyTargetType(), InsetsController$1.class);
				cached = Linkage.keep(4, special, null);
			}
			catch (ReflectiveOperationException e) {
				cached = Linkage.keep(4, null, Linkage.failure(e));
			}
			catch (LinkageError e) {
				cached = Linkage.keep(4, null, e);
			}
		}
		return (MethodHandle)cached.get();
	}

	private static MethodType onReadyTargetType() {
		Class<?>[] parameterTypes = {WindowInsetsAnimationController.class, int.class};
		return MethodType.methodType(void.class, parameterTypes);
	}

	/**
	 * Cell 5 holds the site and cell 6 the handle; voidSelfType fits because the call passes only
	 * the receiver.
	 */
	private static void invokeOnCancelled(InsetsController$1 self) {
		Linkage withSite = Linkage.cells.get(5);
		if (withSite == null) {
			try {
				withSite = Linkage.keep(5,
					Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onCancelled", voidSelfType(), onCancelledSpecialHandle()),
					null);
			}
			catch (LinkageError e) {
				withSite = Linkage.keep(5, null, e);
			}
		}
		try {
			((CallSite)withSite.get()).getTarget().invokeExact(self);
		}
		catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodType voidSelfType() {
		Class<?>[] parameterTypes = {InsetsController$1.class};
		return MethodType.methodType(void.class, parameterTypes);
	}

	private static MethodHandle onCancelledSpecialHandle() {
		Linkage cached = Linkage.cells.get(6);
		if (cached == null) {
			try {
				MethodHandle special = MethodHandles.lookup()
				.findSpecial(InsetsController$1.class, "$$robo$$android_view_InsetsController_1$onCancelled", noArgsVoidType(), InsetsController$1.class);
				cached = Linkage.keep(6, special, null);
			}
			catch (ReflectiveOperationException e) {
				cached = Linkage.keep(6, null, Linkage.failure(e));
			}
			catch (LinkageError e) {
				cached = Linkage.keep(6, null, e);
			}
		}
		return (MethodHandle)cached.get();
	}

	private static MethodType noArgsVoidType() {
		Class<?>[] parameterTypes = {};
		return MethodType.methodType(void.class, parameterTypes);
	}

	/**
	 * Cells 7 and 8, linked the same way as onCancelled, with the same receiver-only call type.
	 */
	private static void invokeOnAnimationFinish(InsetsController$1 self) {
		Linkage withSite = Linkage.cells.get(7);
		if (withSite == null) {
			try {
				withSite = Linkage.keep(7,
					Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationFinish", voidSelfType(), onAnimationFinishSpecialHandle()),
					null);
			}
			catch (LinkageError e) {
				withSite = Linkage.keep(7, null, e);
			}
		}
		try {
			((CallSite)withSite.get()).getTarget().invokeExact(self);
		}
		catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle onAnimationFinishSpecialHandle() {
		Linkage cached = Linkage.cells.get(8);
		if (cached == null) {
			try {
				MethodHandle special = MethodHandles.lookup()
				.findSpecial(InsetsController$1.class, "$$robo$$android_view_InsetsController_1$onAnimationFinish", noArgsVoidType(), InsetsController$1.class);
				cached = Linkage.keep(8, special, null);
			}
			catch (ReflectiveOperationException e) {
				cached = Linkage.keep(8, null, Linkage.failure(e));
			}
			catch (LinkageError e) {
				cached = Linkage.keep(8, null, e);
			}
		}
		return (MethodHandle)cached.get();
	}

	/**
	 * Cell 9; unlike the other sites, this one is linked with the init bootstrap from only a
	 * lookup, a name and a type, with no private method handle, and it returns the data object.
	 */
	private static Object invokeInitializing(InsetsController$1 self) {
		Linkage withSite = Linkage.cells.get(9);
		if (withSite == null) {
			try {
				withSite = Linkage.keep(9,
					Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()),
					null);
			}
			catch (LinkageError e) {
				withSite = Linkage.keep(9, null, e);
			}
		}
		try {
			// The (Object) cast makes the call's static return type match initializingType, as
			// invokeExact requires.
			return (Object)((CallSite)withSite.get()).getTarget().invokeExact(self);
		}
		catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Cell 10; bootstrapInit is looked up with exactly bootstrapInitType, so no argument is bound
	 * as it is in bootstrapHandle.
	 */
	private static MethodHandle bootstrapInitHandle() {
		Linkage cached = Linkage.cells.get(10);
		if (cached == null) {
			try {
				MethodHandle bootstrap = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
				cached = Linkage.keep(10, bootstrap, null);
			}
			catch (ReflectiveOperationException e) {
				cached = Linkage.keep(10, null, Linkage.failure(e));
			}
			catch (LinkageError e) {
				cached = Linkage.keep(10, null, e);
			}
		}
		return (MethodHandle)cached.get();
	}

	private static MethodType bootstrapInitType() {
		Class<?>[] parameterTypes = {
			MethodHandles.Lookup.class,
			String.class,
			MethodType.class
		};
		return MethodType.methodType(CallSite.class, parameterTypes);
	}

	private static MethodType initializingType() {
		Class<?>[] parameterTypes = {InsetsController$1.class};
		return MethodType.methodType(Object.class, parameterTypes);
	}

	/**
	 * Cells: 0, 3, 5, 7 and 9 hold the call sites; 2, 4, 6 and 8 hold the private method handles;
	 * 1 and 10 hold the two bootstrap handles.
	 */
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(11);

		/**
		 * keep is called either with a value and no error, or with no value and an error.
		 */
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// Only an empty cell is filled, and the stored entry is returned, so the first entry
			// wins even if it is a failure.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * arguments[0] is the lookup, [1] the name and [2] the requested MethodType. A result that
		 * is not a CallSite, or whose target type differs from [2], is rejected. Errors pass
		 * through, and any other throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object site = bootstrap.invokeWithArguments(arguments);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				MethodHandle target = ((CallSite) site).getTarget();
				if (!target.type().equals(arguments[2])) throw new WrongMethodTypeException();
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * The bootstrap must take at least two parameters with a Lookup first. Its result is then
		 * checked against the class in arguments[2] through an identity handle, so a result of
		 * another type fails.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 ||
					bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				Object value = bootstrap.invokeWithArguments(arguments);
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * A LinkageError cause is returned as it is. Otherwise the exception is mapped by its
		 * type, IncompatibleClassChangeError being the default. For example, a
		 * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
		 * exception.
		 */
		static LinkageError failure(ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError) ex.getCause();
			} else {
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
				error.initCause(ex.getCause() == null ? ex : ex.getCause());
				return error;
			}
		}

		// Rethrows any throwable unchecked by erasing its type through the generic parameter.
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}

}
