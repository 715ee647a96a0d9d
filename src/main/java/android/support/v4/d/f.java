package android.support.v4.d;

import android.graphics.Paint;
import android.os.Build;
import android.view.View;

import androidx.core.os.BuildCompat;

import java.util.WeakHashMap;

/**
 * Every public call forwards to the single implementation held in a_3, which is chosen once when
 * the class loads.
 */
public class f {
    static n a_3;

    interface n {
        void a(View view, int layerType, Paint paint);

        int a(View view);

        void a(View view, boolean enabled);

        boolean b(View view);

        boolean c(View view);
    }

    /**
     * Base behaviour: b(view) reports true, a(view) reports 0, and both setters do nothing. Each
     * subclass inherits these unless it overrides them.
     */
    static class b implements n {
        WeakHashMap<View, Object> a = null;

        b() {
        }

        @Override
        public boolean b(View view) {
            return true;
        }

        @Override
        public void a(View view, boolean enabled) {
        }

        @Override
        public void a(View view, int layerType, Paint paint) {
        }

        @Override
        public int a(View view) {
            return 0;
        }

        @Override
        public boolean c(View view) {
            return android.support.v4.d.g.a(view);
        }
    }

    static class c extends b {
        c() {
        }
    }

    static class d extends c {
        d() {
        }
    }

    /**
     * From here down, the layer call, a(view) and the boolean setter forward to
     * android.support.v4.d.h instead of using the defaults.
     */
    static class e extends d {
        e() {
        }

        @Override
        public void a(View view, boolean enabled) {
            android.support.v4.d.h.a(view, enabled);
        }

        @Override
        public int a(View view) {
            return android.support.v4.d.h.a(view);
        }

        @Override
        public void a(View view, int layerType, Paint paint) {
            android.support.v4.d.h.a(view, layerType, paint);
        }
    }

    static class g extends e {
        static boolean b = false;

        g() {
        }
    }

    static class f_2 extends g {
        f_2() {
        }
    }

    /**
     * Overrides b(view) only, and every class below inherits it.
     */
    static class h extends f_2 {
        h() {
        }

        @Override
        public boolean b(View view) {
            return android.support.v4.d.i.a(view);
        }
    }

    static class i extends h {
        i() {
        }
    }

    static class j extends i {
        j() {
        }
    }

    /**
     * Overrides c(view) only, and l, m and a inherit it unchanged.
     */
    static class k extends j {
        k() {
        }

        @Override
        public boolean c(View view) {
            return android.support.v4.d.j.a(view);
        }
    }

    static class l extends k {
        l() {
        }
    }

    static class m extends l {
        m() {
        }
    }

    static class a extends m {
        a() {
        }
    }

    public static void a(View view, int layerType, Paint paint) {
        a_3.a(view, layerType, paint);
    }

    public static int a(View view) {
        return a_3.a(view);
    }

    public static void a(View view, boolean enabled) {
        a_3.a(view, enabled);
    }

    public static boolean b(View view) {
        return a_3.b(view);
    }

    public static boolean c(View view) {
        return a_3.c(view);
    }

    static {
        // Branches are checked newest first and the first match wins, so a new level must go above
        // every lower one. The BuildCompat.isAtLeastN() test runs before any SDK_INT test and
        // takes priority over it.
        int version = Build.VERSION.SDK_INT;
        if (BuildCompat.isAtLeastN()) {
            a_3 = new a();
        } else if (version >= 23) {
            a_3 = new m();
        } else if (version >= 21) {
            a_3 = new l();
        } else if (version >= 19) {
            a_3 = new k();
        } else if (version >= 18) {
            a_3 = new j();
        } else if (version >= 17) {
            a_3 = new i();
        } else if (version >= 16) {
            a_3 = new h();
        } else if (version >= 15) {
            a_3 = new f_2();
        } else if (version >= 14) {
            a_3 = new g();
        } else if (version >= 11) {
            a_3 = new e();
        } else if (version >= 9) {
            a_3 = new d();
        } else if (version >= 7) {
            a_3 = new c();
        } else {
            a_3 = new b();
        }
    }
}
