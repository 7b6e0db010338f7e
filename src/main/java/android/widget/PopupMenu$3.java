/*
 * Sends the constructor body, the two forwarding callbacks and getPopup of this listener, which
 * forwards touches to its enclosing PopupMenu, through call sites that Robolectric's
 * InvokeDynamicSupport bootstraps, so a shadow can replace each one. Each public entry point hands
 * off to a static call helper. On first use that helper links a CallSite from the shared bootstrap
 * handle and the private $$robo$$ body found with findSpecial, then calls its target with
 * invokeExact. Linked handles, sites and link failures are stored in Linkage.cells, one slot each,
 * shared by all instances. The constructor sets this$0, runs $$robo$init, and only then calls
 * callConstructor, so __robo_data__ exists before the constructor site runs.
 */
package android.widget;

import android.view.View;

import com.android.internal.view.menu.ShowableListMenu;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Instrumented forwarding listener of {@link PopupMenu}; calls are routed through
 * Robolectric's invokedynamic bootstrap so shadows can intercept them.
 */
public class PopupMenu$3 extends ForwardingListener implements ShadowedObject {
    /**
     * Per-instance value returned by the initializing call site. It stays null until $$robo$init
     * runs, and $$robo$getData returns it.
     */
    public Object __robo_data__;
    /**
     * Enclosing menu. All three callback bodies read it, so it must be set before any of them
     * runs.
     */
    PopupMenu this$0;

    /**
     * Constructor body that constructorHandle binds for the __constructor__ site. It does nothing,
     * so unless the bootstrap installs another target, invoking that site has no effect.
     */
    private void $$robo$$android_widget_PopupMenu_3$__constructor__(PopupMenu menu, View view) {}

    /**
     * When forwarding starts, the body shows the enclosing menu and returns true, reporting the
     * start as handled.
     */
    private final boolean $$robo$$android_widget_PopupMenu_3$onForwardingStarted() {
        this$0.show();
        return true;
    }

    /**
     * When forwarding stops, the body dismisses the enclosing menu. It always returns true.
     */
    private final boolean $$robo$$android_widget_PopupMenu_3$onForwardingStopped() {
        this$0.dismiss();
        return true;
    }

    /**
     * The popup is read through the menu's mPopup at call time rather than cached, so it reflects
     * whatever mPopup.getPopup returns at that moment.
     */
    private final ShowableListMenu $$robo$$android_widget_PopupMenu_3$getPopup() {
        return this$0.mPopup.getPopup();
    }

    private void __constructor__(PopupMenu menu, View view) {
        $$robo$$android_widget_PopupMenu_3$__constructor__(menu, view);
    }

    public PopupMenu$3(PopupMenu menu, View view) {
        // this$0 is assigned before super(view), so it is already set if anything reached during
        // super(view) calls one of the overridden callbacks.
        this$0 = menu;
        super(view);
        // Initialization comes before callConstructor, so the instance data exists when the
        // constructor site is linked and invoked.
        $$robo$init();
        callConstructor(this, menu, view);
    }

    @Override
    protected boolean onForwardingStarted() {
        // The result comes from whatever target the bootstrap installed for the
        // onForwardingStarted site. With the plain body as target, this shows the menu and returns
        // true.
        return callOnForwardingStarted(this);
    }

    @Override
    protected boolean onForwardingStopped() {
        // Routed through the onForwardingStopped site. With the plain body as target, this
        // dismisses the menu and returns true.
        return callOnForwardingStopped(this);
    }

    @Override
    public ShowableListMenu getPopup() {
        // The result comes from the getPopup site's target, which by default reads the popup from
        // the menu's mPopup.
        return callGetPopup(this);
    }

    /**
     * Only prepares __robo_data__. this$0 stays null, so any callback body run on an instance
     * built this way would dereference null.
     */
    public PopupMenu$3() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check means only the first call links and stores data. Later calls keep that
        // value.
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links cell 0 on first use. The shared bootstrap handle receives a lookup, the name
     * "__constructor__", the site type and the body handle, and site checks the CallSite it
     * returns. A LinkageError raised while linking is stored in the cell, so every later call
     * rethrows that same error instead of trying to link again.
     */
    private static void callConstructor(PopupMenu$3 self, PopupMenu menu, View view) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the static types to equal constructorSiteType exactly: (PopupMenu$3,
        // PopupMenu, View)void.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, menu, view);
        } catch (Throwable thrown) {
            // pass rethrows the throwable as it is, checked or not, so an exception from the
            // target reaches the caller unwrapped.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One bootstrap handle, of type bootstrapType, is shared by every call site in this class.
     */
    private static MethodHandle bootstrapHandle() {
        // findStatic looks up bootstrap with an extra trailing int parameter. insertArguments at
        // position 4 fixes that int to 0, which leaves exactly bootstrapType's four parameters
        // (Lookup, String, MethodType, MethodHandle), the ones site passes.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.insertArguments(MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType().appendParameterTypes(int.class)), 4, 0), null);
            } catch (ReflectiveOperationException error) {
                // The reflective exception is converted into the matching LinkageError so the cell
                // holds one error type. For example, IllegalAccessException becomes
                // IllegalAccessError.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get throws the stored error when linking failed, so a failed link never shows up as a
        // null handle.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {PopupMenu$3.class, PopupMenu.class, View.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial binds to this class's private body without virtual dispatch and
                // prepends the receiver, turning constructorTargetType (PopupMenu, View)void into
                // (PopupMenu$3, PopupMenu, View)void, which equals constructorSiteType as site()
                // requires.
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(PopupMenu$3.class, "$$robo$$android_widget_PopupMenu_3$__constructor__", constructorTargetType(),
                        PopupMenu$3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorTargetType() {
        Class<?>[] parameters = {PopupMenu.class, View.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * callOnForwardingStarted and callOnForwardingStopped share forwardingSiteType,
     * (PopupMenu$3)boolean, but each has its own cell, 3 or 5, and its own implementation handle.
     */
    private static boolean callOnForwardingStarted(PopupMenu$3 self) {
        // Cell 3 holds the onForwardingStarted site. Linking it first fetches the bootstrap handle
        // from cell 1 and the body handle from cell 4, so a failure in either is stored here as
        // well.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onForwardingStarted", forwardingSiteType(), onForwardingStartedHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The (boolean) cast gives invokeExact a primitive return type; a Boolean cast would
            // not match forwardingSiteType.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType forwardingSiteType() {
        Class<?>[] parameters = {PopupMenu$3.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * findSpecial binds the private started body without virtual dispatch and prepends the
     * receiver, so forwardingTargetType becomes (PopupMenu$3)boolean.
     */
    private static MethodHandle onForwardingStartedHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(PopupMenu$3.class, "$$robo$$android_widget_PopupMenu_3$onForwardingStarted",
                        forwardingTargetType(), PopupMenu$3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType forwardingTargetType() {
        // The list is empty because findSpecial prepends the receiver, giving
        // (PopupMenu$3)boolean, the same as forwardingSiteType; onForwardingStartedHandle and
        // onForwardingStoppedHandle both use it.
        Class<?>[] parameters = {};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static boolean callOnForwardingStopped(PopupMenu$3 self) {
        // Cell 5 holds the onForwardingStopped site, linked the same way as cell 3 but with the
        // stopped body from cell 6 and the site name "onForwardingStopped".
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onForwardingStopped", forwardingSiteType(), onForwardingStoppedHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The primitive boolean cast is required here too. invokeExact compares it with
            // forwardingSiteType's boolean return.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle onForwardingStoppedHandle() {
        // Uses the same target type as onForwardingStartedHandle but names the stopped body, so
        // the two sites never share a handle.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(PopupMenu$3.class, "$$robo$$android_widget_PopupMenu_3$onForwardingStopped",
                        forwardingTargetType(), PopupMenu$3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static ShowableListMenu callGetPopup(PopupMenu$3 self) {
        // Cell 7 holds the getPopup site, built from the bootstrap handle and the body from cell
        // 8. Its type is (PopupMenu$3)ShowableListMenu.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getPopup", getPopupSiteType(), getPopupHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            // The cast fixes the return type that invokeExact checks; it must stay
            // ShowableListMenu to match getPopupSiteType.
            return (ShowableListMenu) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType getPopupSiteType() {
        Class<?>[] parameters = {PopupMenu$3.class};
        return MethodType.methodType(ShowableListMenu.class, parameters);
    }

    private static MethodHandle getPopupHandle() {
        // findSpecial prepends the receiver to getPopupTargetType's empty list, giving
        // (PopupMenu$3)ShowableListMenu, which equals getPopupSiteType as site requires.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup()
                        .findSpecial(PopupMenu$3.class, "$$robo$$android_widget_PopupMenu_3$getPopup", getPopupTargetType(),
                        PopupMenu$3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getPopupTargetType() {
        // The list is empty because the receiver is added by findSpecial.
        Class<?>[] parameters = {};
        return MethodType.methodType(ShowableListMenu.class, parameters);
    }

    private static Object callInitializing(PopupMenu$3 self) {
        // Uses bootstrapInit with no implementation handle, so site receives three arguments.
        // arguments[2] is still the MethodType that the target's type is checked against.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        // bootstrapInit is looked up with bootstrapInitType exactly. No int is inserted here,
        // unlike bootstrapHandle.
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(10, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = {PopupMenu$3.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Lazily linked call sites and handles, one cell each; a failed link is kept and rethrown. */
    private static final class Linkage {
        /**
         * Eleven slots: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 and 4
         * started site and body, 5 and 6 stopped site and body, 7 and 8 getPopup site and body, 9
         * initializing site, 10 bootstrapInit handle. The array is static, so every instance uses
         * the same links.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, and reading the slot back returns whichever
         * Linkage was stored first. If two threads link at once, both use the same result, and a
         * later success cannot replace a stored error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every call, so a site that failed to link keeps
            // failing the same way.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[0] is the Lookup, [1] the name and [2] the site type. If the bootstrap result
         * is not a CallSite, or its target type differs from that type, the ClassCastException or
         * WrongMethodTypeException thrown is wrapped in BootstrapMethodError. Errors pass through
         * unwrapped.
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
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError already inside the reflective exception is returned as it is. Otherwise
         * IncompatibleClassChangeError is the default, replaced by the specific error for access,
         * missing-method or missing-field failures. The cause is the inner cause when there is
         * one, else the exception itself. For example, a NoSuchMethodException with no cause
         * becomes a NoSuchMethodError whose cause is that exception.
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

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so no checked exception has to be declared. The method
            // never returns, and callers write throw pass(...) only so the compiler sees the
            // branch end.
            throw (T) thrown;
        }
    }
}
