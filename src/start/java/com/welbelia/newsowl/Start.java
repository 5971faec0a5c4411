package com.welbelia.newsowl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (see README): the articles backend stand-in, the JVM's proxy setting pointed at it, and
 * the launcher activity ArticleList under Robolectric as the device. After the first sync it prints
 * the cards in pager order and saves the screen as target/newsowl-start.png. Not part of the tests.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        launchAndSync();

        System.out.println("NewsOwl shows " + pager.getAdapter().getCount() + " cards, on card "
                + pager.getCurrentItem() + ":");
        for (String title : cardTitles(pager)) {
            System.out.println("  " + title);
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/newsowl-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
