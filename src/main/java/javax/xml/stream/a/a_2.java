/*
 * Wraps another e and forwards each call to it unchanged, so every result comes from the instance
 * passed to the constructor. Only a() is left non-final, so a subclass can replace that one call
 * while the rest stay bound to the delegate.
 */
package javax.xml.stream.a;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.b;
import javax.xml.stream.e;

public class a_2 implements e {
    private e a;

    public a_2(e delegate) {
        // The delegate is stored as given with no null check, so a null here only fails, with a
        // NullPointerException, on the first forwarded call.
        this.a = delegate;
    }

    @Override
    public int a() throws XMLStreamException {
        return this.a.a();
    }

    @Override
    public final boolean x_() throws XMLStreamException {
        return this.a.x_();
    }

    @Override
    public final int c() {
        return this.a.c();
    }

    @Override
    public final String a(int i) {
        return this.a.a(i);
    }

    @Override
    public final String b(int i) {
        return this.a.b(i);
    }

    @Override
    public final String c(int i) {
        return this.a.c(i);
    }

    @Override
    public final int d() {
        return this.a.d();
    }

    @Override
    public final String e() {
        return this.a.e();
    }

    @Override
    public final b f() {
        return this.a.f();
    }

    @Override
    public final String g() {
        return this.a.g();
    }

    @Override
    public final String h() {
        return this.a.h();
    }
}
