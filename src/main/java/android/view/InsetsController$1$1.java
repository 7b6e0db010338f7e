/*
 * Routes an animator listener's construction, its end-of-animation handler and its per-instance
 * data setup through call sites that Robolectric's InvokeDynamicSupport links lazily, rather than
 * running the bodies directly. The bodies live in private $$robo$$ methods, which are handed to
 * the bootstrap as special handles. Linkage keeps, in seven cells, each bootstrap handle, body
 * handle and call site, or the LinkageError met while making it, so one result is kept per link
 * and a failure is rethrown on every later call. The public constructor sets this$1, runs super(),
 * creates the data, then runs the routed constructor body.
 */
package android.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Listener of the insets animator that InsetsController$1.onReady starts: when the animation ends,
 * the animation listener is told to finish.
 */
public class InsetsController$1$1 extends AnimatorListenerAdapter implements ShadowedObject {

	/**
	 * Per-instance data from the initializing call site; null until $$robo$init runs, and returned
	 * unchanged by $$robo$getData.
	 */
	public Object __robo_data__;

	/**
	 * Outer instance whose onAnimationFinish the end body calls; null after the no-argument
	 * constructor, so that body would throw NullPointerException on such an instance.
	 */
	InsetsController$1 this$1;

	/**
	 * Empty constructor body; the constructor call site is linked with a special handle to it.
	 */
	private void $$robo$$android_view_InsetsController_1_1$__constructor__(InsetsController$1 this$1) {
	}

	/**
	 * Reached only through the onAnimationEnd call site, whose bootstrap gets a special handle to
	 * it.
	 */
	private final void $$robo$$android_view_InsetsController_1_1$onAnimationEnd(Animator animation) {
		this$1.onAnimationFinish();
	}

	private void __constructor__(InsetsController$1 this$1) {
		$$robo$$android_view_InsetsController_1_1$__constructor__(this$1);
	}

	/**
	 * The data exists before the routed constructor body runs, because $$robo$init comes before
	 * invokeConstructor.
	 */
	public InsetsController$1$1(InsetsController$1 this$1) {
		// Set before super(), as javac does for an anonymous class's outer instance; the routed
		// constructor body leaves it alone.
		this.this$1 = this$1;
		super();
		$$robo$init();
		invokeConstructor(this, this$1);
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// Goes through call site 3, so what runs is whatever target the bootstrap gave that site.
		invokeOnAnimationEnd(this, animation);
	}

	/**
	 * Only the robo data is initialised; this$1 stays null.
	 */
	public InsetsController$1$1() {
		$$robo$init();
	}

	@Override
	protected void $$robo$init() {
		// The superclass constructor may call this too; the first data made is kept.
		if (__robo_data__ == null) {
			__robo_data__ = invokeInitializing(this);
		}
	}

	@Override
	public Object $$robo$getData() {
		return __robo_data__;
	}

	/**
	 * On first use, links call site 0 from the shared bootstrap (cell 1) and the constructor body
	 * handle (cell 2), then invokes its target with the exact types (InsetsController$1$1,
	 * InsetsController$1)void.
	 */
	private static void invokeConstructor(InsetsController$1$1 self, InsetsController$1 listener) {
		Linkage withSite = Linkage.cells.get(0);
		if (withSite == null) {
			try {
				// Two racing threads may both bootstrap; keep stores only the first result, and
				// both go on with it.
				withSite = Linkage.keep(0,
					Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorSpecialHandle()),
					null);
			}
			catch (LinkageError e) {
				// A failed link is cached as well, so every later construction rethrows that same
				// error instead of retrying.
				withSite = Linkage.keep(0, null, e);
			}
		}
		try {
			((CallSite)withSite.get()).getTarget().invokeExact(self, listener);
		}
		catch (Throwable throwable) {
			// pass rethrows the target's throwable as it is, checked or not; the throw only
			// satisfies the compiler, since pass never returns.
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Looks up InvokeDynamicSupport.bootstrap once, in cell 1, shared by the constructor and
	 * onAnimationEnd sites.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage cached = Linkage.cells.get(1);
		if (cached == null) {
			try {
				// InvokeDynamicSupport.bootstrap takes a fifth int, 1 for a native method: none here.
				MethodHandle bootstrap = MethodHandles.insertArguments(MethodHandles.lookup()
				.findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0);
				// With the 0 bound at position 4, the handle takes the four arguments Linkage.site
				// passes: lookup, name, type and body handle.
				cached = Linkage.keep(1, bootstrap, null);
			}
			catch (ReflectiveOperationException e) {
				// Reflective failures become the matching LinkageError, so get can throw them
				// unchecked.
				cached = Linkage.keep(1, null, Linkage.failure(e));
			}
			catch (LinkageError e) {
				cached = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle)cached.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameterTypes = {
			MethodHandles.Lookup.class,
			String.class,
			MethodType.class,
			MethodHandle.class
		};
		return MethodType.methodType(CallSite.class, parameterTypes);
	}

	/**
	 * The receiver comes first, then the constructor argument; site checks that the bootstrap's
	 * target has exactly this type.
	 */
	private static MethodType constructorType() {
		Class<?>[] parameterTypes = {InsetsController$1$1.class, InsetsController$1.class};
		return MethodType.methodType(void.class, parameterTypes);
	}

	private static MethodHandle constructorSpecialHandle() {
		Linkage cached = Linkage.cells.get(2);
		if (cached == null) {
			try {
				// With this class as caller, findSpecial gives a non-virtual handle to the private
				// body; its type prepends the receiver to constructorTargetType, giving
				// (InsetsController$1$1, InsetsController$1)void, equal to constructorType.
				MethodHandle special = MethodHandles.lookup()
				.findSpecial(InsetsController$1$1.class, "$$robo$$android_view_InsetsController_1_1$__constructor__", constructorTargetType(), InsetsController$1$1.class);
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
		Class<?>[] parameterTypes = {InsetsController$1.class};
		return MethodType.methodType(void.class, parameterTypes);
	}

	/**
	 * Same scheme as invokeConstructor, with the site in cell 3 and the body handle in cell 4.
	 */
	private static void invokeOnAnimationEnd(InsetsController$1$1 self, Animator animation) {
		Linkage withSite = Linkage.cells.get(3);
		if (withSite == null) {
			try {
				withSite = Linkage.keep(3,
					Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", onAnimationEndType(), onAnimationEndSpecialHandle()),
					null);
			}
			catch (LinkageError e) {
				withSite = Linkage.keep(3, null, e);
			}
		}
		try {
			((CallSite)withSite.get()).getTarget().invokeExact(self, animation);
		}
		catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodType onAnimationEndType() {
		Class<?>[] parameterTypes = {InsetsController$1$1.class, Animator.class};
		return MethodType.methodType(void.class, parameterTypes);
	}

	private static MethodHandle onAnimationEndSpecialHandle() {
		Linkage cached = Linkage.cells.get(4);
		if (cached == null) {
			try {
				MethodHandle special = MethodHandles.lookup()
				.findSpecial(InsetsController$1$1.class, "$$robo$$android_view_InsetsController_1_1$onAnimationEnd", onAnimationEndTargetType(), InsetsController$1$1.class);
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

	private static MethodType onAnimationEndTargetType() {
		Class<?>[] parameterTypes = {Animator.class};
		return MethodType.methodType(void.class, parameterTypes);
	}

	/**
	 * Links the initializing site (cell 5) from bootstrapInit (cell 6); it is passed only lookup,
	 * name and type, with no body handle.
	 */
	private static Object invokeInitializing(InsetsController$1$1 self) {
		Linkage withSite = Linkage.cells.get(5);
		if (withSite == null) {
			try {
				withSite = Linkage.keep(5,
					Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()),
					null);
			}
			catch (LinkageError e) {
				withSite = Linkage.keep(5, null, e);
			}
		}
		try {
			// The (Object) cast sets the return type invokeExact sees, matching initializingType's
			// Object result.
			return (Object)((CallSite)withSite.get()).getTarget().invokeExact(self);
		}
		catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle bootstrapInitHandle() {
		Linkage cached = Linkage.cells.get(6);
		if (cached == null) {
			try {
				MethodHandle bootstrap = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
				cached = Linkage.keep(6, bootstrap, null);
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

	private static MethodType bootstrapInitType() {
		Class<?>[] parameterTypes = {
			MethodHandles.Lookup.class,
			String.class,
			MethodType.class
		};
		return MethodType.methodType(CallSite.class, parameterTypes);
	}

	private static MethodType initializingType() {
		Class<?>[] parameterTypes = {InsetsController$1$1.class};
		return MethodType.methodType(Object.class, parameterTypes);
	}

	/**
	 * One cached linkage result, a value or the error met while making it, never replaced once
	 * stored.
	 */
	private static final class Linkage {
		/** Seven cells, one per lookup (0 to 6). */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

		/**
		 * Null when the lookup failed; error is then set.
		 */
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// The first writer for a cell wins, so every caller sees the same handle or error.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			// The cell is read again because it holds the winner's entry, which may not be the one
			// just built.
			return cells.get(cell);
		}

		/**
		 * Every caller of a failed cell gets the same error instance thrown.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Passes the arguments in order, lookup, name, type and, for methods, the body handle, to
		 * the bootstrap and returns the CallSite it makes.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object site = bootstrap.invokeWithArguments(arguments);
				// The ClassCastException is wrapped by the catch below like any other non-Error.
				if (!(site instanceof CallSite)) throw new ClassCastException();
				// arguments[2] is the expected MethodType; callers use invokeExact.
				if (!((CallSite) site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return site;
			} catch (Error e) {
				// Errors, LinkageErrors among them, pass through unwrapped.
				throw e;
			} catch (Throwable t) {
				// Other throwables, such as the WrongMethodTypeException for a target type that
				// differs from arguments[2], become a BootstrapMethodError, itself a LinkageError
				// that callers cache.
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * A LinkageError cause is returned as it is; otherwise IllegalAccessException,
		 * NoSuchMethodException and NoSuchFieldException become their Error counterparts, and
		 * anything else an IncompatibleClassChangeError.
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
			// The cause is the exception's own cause, or the exception itself when it has none, so
			// its stack trace is kept.
			error.initCause(ex.getCause() == null ? ex : ex.getCause());
			return error;
		}

		/**
		 * The cast to T is unchecked and erased, so any throwable is thrown without a checked
		 * declaration; the RuntimeException return type lets callers write throw pass(...).
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}

}
