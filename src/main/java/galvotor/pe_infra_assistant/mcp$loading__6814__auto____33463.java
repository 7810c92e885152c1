package galvotor.pe_infra_assistant;

import clojure.lang.AFunction;
import clojure.lang.Compiler;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Var;

/**
 * The body of the ns form. It refers clojure.core with Compiler.LOADER bound to this class's
 * loader. The functions of the namespace require no other namespace.
 */
public final class mcp$loading__6814__auto____33463 extends AFunction {
	public static final Var const__0 = RT.var("clojure.core", "refer");
	public static final Object const__1 = Symbol.intern(null, "clojure.core");

	public static Object invokeStatic() {
		Var.pushThreadBindings(RT.mapUniqueKeys(Compiler.LOADER,
				mcp$loading__6814__auto____33463.class.getClassLoader()));
		try {
			return ((IFn) const__0.getRawRoot()).invoke(const__1);
		} finally {
			Var.popThreadBindings();
		}
	}

	public Object invoke() {
		return invokeStatic();
	}
}
