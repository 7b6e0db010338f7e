/*
 * Sends this popup forwarding listener's constructor body and getPopup through call sites that
 * Robolectric's InvokeDynamicSupport bootstraps, so a shadow can replace either one. Each public
 * entry point hands off to a static call helper. On first use that helper links a CallSite from
 * the shared bootstrap handle and the private $$robo$$ body found with findSpecial, then calls its
 * target with invokeExact. Linked handles, sites and link failures are stored in Linkage.cells,
 * one slot each, shared by all instances. The constructor sets this$0, then runs $$robo$init, and
 * only then calls callConstructor, so __robo_data__ is already set when the constructor site runs.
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
 * Instrumented forwarding listener of {@link ListPopupWindow}; calls are routed through
 * Robolectric's invokedynamic bootstrap so shadows can intercept them.
 */
public class ListPopupWindow$1 extends ForwardingListener implements ShadowedObject {
    /**
     * Per-instance value returned by the initializing call site. It stays null until $$robo$init
     * runs, and $$robo$getData returns it.
     */
    public Object __robo_data__;
    /**
     * Enclosing window. The getPopup body returns it directly as the popup, so it must be assigned
     * before the first getPopup call.
     */
    ListPopupWindow this$0;

    /**
     * Constructor body that constructorHandle binds for the __constructor__ site. It does nothing,
     * so unless the bootstrap installs another target, invoking that site has no effect.
     */
    private void $$robo$$android_widget_ListPopupWindow_1$__constructor__(ListPopupWindow window, View view) {}

    /**
     * getPopup body bound by getPopupHandle. The enclosing window itself is returned as the
     * ShowableListMenu.
     */
    private final ShowableListMenu $$robo$$android_widget_ListPopupWindow_1$getPopup() {
        return this$0;
    }

    private void __constructor__(ListPopupWindow window, View view) {
        $$robo$$android_widget_ListPopupWindow_1$__constructor__(window, view);
    }

    public ListPopupWindow$1(ListPopupWindow window, View view) {
        // this$0 is assigned before super(view), so it is already set if anything reached during
        // super(view) calls getPopup.
        this$0 = window;
        super(view);
        // Initialization comes before callConstructor, so the instance data exists when the
        // constructor site is linked and invoked.
        $$robo$init();
        callConstructor(this, window, view);
    }

    @Override
    public ShowableListMenu getPopup() {
        // The result comes from whatever target the bootstrap installed for the getPopup site, not
        // from the private body directly.
        return callGetPopup(this);
    }

    /**
     * Only prepares __robo_data__. this$0 stays null, so the getPopup body would return null for
     * an instance built this way.
     */
    public ListPopupWindow$1() {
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
    private static void callConstructor(ListPopupWindow$1 self, ListPopupWindow window, View view) {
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
        // invokeExact needs the call's static types to equal constructorSiteType exactly:
        // (ListPopupWindow$1, ListPopupWindow, View)void.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, window, view);
        } catch (Throwable thrown) {
            // pass rethrows the throwable as it is, checked or not, so an exception from the
            // target reaches the caller unwrapped.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One bootstrap handle, of type bootstrapType, is shared by every call site of this class.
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
                // holds one error type. For example, NoSuchMethodException becomes
                // NoSuchMethodError.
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
        Class<?>[] parameters = {ListPopupWindow$1.class, ListPopupWindow.class, View.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial binds to this class's own private body without virtual dispatch and
                // prepends the receiver, so constructorTargetType (ListPopupWindow, View)void
                // becomes (ListPopupWindow$1, ListPopupWindow, View)void, which equals
                // constructorSiteType as site() requires.
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(ListPopupWindow$1.class,
                        "$$robo$$android_widget_ListPopupWindow_1$__constructor__", constructorTargetType(), ListPopupWindow$1.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorTargetType() {
        Class<?>[] parameters = {ListPopupWindow.class, View.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Follows the same scheme as callConstructor, using cell 3 for the site and cell 4 for the
     * body. The site is named getPopup and has the type (ListPopupWindow$1)ShowableListMenu.
     */
    private static ShowableListMenu callGetPopup(ListPopupWindow$1 self) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getPopup", getPopupSiteType(), getPopupHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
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
        Class<?>[] parameters = {ListPopupWindow$1.class};
        return MethodType.methodType(ShowableListMenu.class, parameters);
    }

    private static MethodHandle getPopupHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(ListPopupWindow$1.class, "$$robo$$android_widget_ListPopupWindow_1$getPopup",
                        getPopupTargetType(), ListPopupWindow$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getPopupTargetType() {
        // The list is empty because findSpecial adds the receiver, giving
        // (ListPopupWindow$1)ShowableListMenu, the same as getPopupSiteType.
        Class<?>[] parameters = {};
        return MethodType.methodType(ShowableListMenu.class, parameters);
    }

    /**
     * Uses bootstrapInit with no implementation handle, so site receives three arguments.
     * arguments[2] is still the MethodType that the target's type is checked against.
     */
    private static Object callInitializing(ListPopupWindow$1 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * bootstrapInit is looked up with bootstrapInitType exactly. No int is inserted here, unlike
     * bootstrapHandle.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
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

    private static MethodType initializingType() {
        Class<?>[] parameters = {ListPopupWindow$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Lazily linked call sites and handles, one cell each; a failed link is kept and rethrown. */
    private static final class Linkage {
        /**
         * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 getPopup
         * site, 4 getPopup body, 5 initializing site, 6 bootstrapInit handle. The array is static,
         * so every instance uses the same links.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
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
         * one, else the exception itself. For example, an IllegalAccessException with no cause
         * becomes an IllegalAccessError whose cause is that exception.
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
