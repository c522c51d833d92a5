package ru.lordera.camera;

import android.content.Context;

/**
 * Класс хранения закешированных изображений.
 *
 */
public class ImageCache extends ru.lordera.loader.ImageCache {

    /** Общий экземпляр кеша изображений. */
    private static ImageCache cache;

    /**
     * Получение кеша.
     *
     * @return кеш.
     */
    public static ImageCache getCache() {
        // Null until an ImageCache is constructed; after that, the instance constructed most
        // recently.
        return cache;
    }

    /**
     * Конструктор. Задает кеш, который используется всем
     * приложением.
     *
     * @param context Контекст.
     */
    public ImageCache(Context context) {
        super(context);
        cache = this;
    }
}
