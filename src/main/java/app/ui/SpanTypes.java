/*
 * Declares an empty abstract base class, SpanTypeA, and seven empty abstract subclasses of it, all
 * nested as static members of an interface; none of them adds fields or methods.
 */
package app.ui;

public interface SpanTypes {

    static abstract class SpanTypeD  extends SpanTypeA {

    }

    static abstract class SpanTypeF  extends SpanTypeA {

    }

    static abstract class SpanTypeE extends SpanTypeA {

    }

    static abstract class SpanTypeH extends SpanTypeA {

    }

    static abstract class SpanTypeG extends SpanTypeA {

    }

    static abstract class SpanTypeC extends SpanTypeA {

    }

    static abstract class SpanTypeB extends SpanTypeA {

    }

    static abstract class SpanTypeA {

    }
}
