/*
 * Records the namespace in clojure.core's *loaded-libs* ref, so a later require finds it already
 * loaded and does not load it again. commute only works inside a dosync transaction.
 */
package galvotor.pe_infra_assistant;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Var;

/**
 * (commute @#'*loaded-libs* conj 'galvotor.pe-infra-assistant.mcp), run by load() in a transaction.
 */
public final class mcp$fn__33465 extends AFunction {
	public static final Var const__0 = RT.var("clojure.core", "commute");
	public static final Var const__1 = RT.var("clojure.core", "*loaded-libs*");
	public static final Var const__2 = RT.var("clojure.core", "conj");
	public static final Object const__3 = Symbol.intern(null, "galvotor.pe-infra-assistant.mcp");

	public static Object invokeStatic() {
		// getRawRoot takes the functions' root values, while get reads the ref held by the var.
		return ((IFn) const__0.getRawRoot()).invoke(const__1.get(), const__2.getRawRoot(), const__3);
	}

	public Object invoke() {
		return invokeStatic();
	}
}
