// Stand-in for AppMetrica's YandexMetrica: activation and tracking send nothing.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

public final class YandexMetrica {
    private YandexMetrica() {
    }

    /**
     * Nothing is activated or sent here, unlike AppMetrica.
     */
    public static void activate(Context context, YandexMetricaConfig config) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }
}
