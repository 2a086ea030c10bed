package com.tortavio.pdfcreator.ui.file_list;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.tortavio.pdfcreator.ui.document_editor.model.DocumentData;
import com.tortavio.pdfcreator.ui.document_editor.model.PageNumberData;
import com.tortavio.pdfcreator.utils.FileUtils;
import com.tortavio.pdfcreator.utils.ParseUtils;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as ConsentMainActivity does, after the first-run notices were seen. */
final class MainTestSupport {
    static Context context() {
        return ApplicationProvider.getApplicationContext();
    }

    /** MainActivity's own preferences (Activity.getPreferences). */
    static void seenNotices(int rateCounter) {
        context().getSharedPreferences("ui.file_list.MainActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("fileAccessWarning", true).putBoolean("tutorial", false)
                .putBoolean("newFeatureAlignment", false).putInt("rateCounter", rateCounter).commit();
    }

    static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(200);
        return activity;
    }

    static Intent launch() {
        return new Intent(context(), MainActivity.class).putExtra("npa", true).putExtra("gdpr", true);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets loaders and AsyncTasks finish on their threads and deliver on the main thread. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(150);
        }
    }

    static void writeDocument(String name, boolean completed) throws Exception {
        DocumentData data = new DocumentData(name, System.currentTimeMillis(), completed, 0, new PageNumberData(), new ArrayList<>());
        FileUtils.writeDocumentFile(context(), name, ParseUtils.jsonFromDocumentData(data).toString());
    }
}
