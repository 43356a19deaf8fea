/*
 * Runs two Robolectric checks against the bundled library classes. The first gives c_2 a solid
 * foreground and 10 pixels of padding, then compares the drawable's bounds with and without an
 * attribute set. The second reads the default sign-in account through a_2 before and after Storage
 * saves one, so both must use the same store.
 */
package de.alnevan.knetapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.a.a_2;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.material.R;
import com.google.android.material.internal.c_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The two library classes that the project carries: the foreground layout and the sign-in store reader. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCodeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The layout, then a draw onto a bitmap of the same 100 by 50 size, both come before the
     * bounds are read, because the test checks where the foreground ends up after a full draw.
     */
    private Rect foregroundBounds(c_2 layout) {
        ColorDrawable foreground = new ColorDrawable(0xFF42A5F5);
        layout.setForeground(foreground);
        layout.setPadding(10, 10, 10, 10);
        layout.layout(0, 0, 100, 50);
        layout.draw(new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        return foreground.getBounds();
    }

    @Test
    public void foregroundIsInsetByPaddingOnlyWhenAsked() {
        Context themed = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light);
        c_2 inset = new c_2(themed, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.foregroundInsidePadding, "false").build());
        // With foregroundInsidePadding set to false, the 100 by 50 box loses 10 pixels per side
        // and gives 10,10 to 90,40. With no attributes the bounds fill 0,0 to 100,50.
        assertEquals(new Rect(10, 10, 90, 40), foregroundBounds(inset));
        assertEquals(new Rect(0, 0, 100, 50), foregroundBounds(new c_2(themed, null)));
    }

    @Test
    public void savedSignInAccountIsReadBack() {
        assertNull(a_2.getInstance(context).getSavedDefaultGoogleSignInAccount());
        GoogleSignInAccount account = GoogleSignInAccount.createDefault();
        Storage.getInstance(context).saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_SIGN_IN);
        assertEquals(account, a_2.getInstance(context).getSavedDefaultGoogleSignInAccount());
    }
}
