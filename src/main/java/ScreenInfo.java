// ═══════════════════════════════════════════════════════════════════════════════
// ScreenInfo.java — JavaBlox MIDP 2.0
// Определяет размер экрана и возвращает параметры для адаптации
//
// Использование:
//   ScreenInfo.init(W, H)  — задать реальные размеры экрана
//   ScreenInfo.get()       — получить текущий SizeClass
//   ScreenInfo.getBotCount() и т.д. — параметры под размер экрана
// ═══════════════════════════════════════════════════════════════════════════════
public class ScreenInfo {

    // ── Классы экранов ───────────────────────────────────────────────────────
    public static final int SIZE_TINY = 0; // ≤ 128px — очень маленький
    public static final int SIZE_SMALL = 1; // 129–176px — маленький
    public static final int SIZE_MED = 2; // 177–320px — средний
    public static final int SIZE_LARGE = 3; // > 320px — большой

    /**
     * Defaults match a 240x320 screen, so the getters return MED values before init is called.
     */
    private static int screenSize = SIZE_MED;
    private static int w = 240; // ширина
    private static int h = 320; // высота

    // ── Инициализация ────────────────────────────────────────────────────────
    // Вызвать с реальными размерами экрана
    public static void init(int scrW, int scrH) {
        // Non-positive sizes are ignored and the previous value is kept.
        if (scrW > 0)
            w = scrW;
        if (scrH > 0)
            h = scrH;
        // The larger side decides the class, so 240x320 and 320x240 are both MED. 176x220 is MED
        // and 128x160 is SMALL.
        int maxDim = w > h ? w : h; // большее — для landscape/portrait

        // Используем большее измерение — оно отражает "размер" экрана
        // Bounds are inclusive: 128 is TINY, 176 SMALL, 320 MED, and 321 LARGE.
        if (maxDim <= 128)
            screenSize = SIZE_TINY;
        else if (maxDim <= 176)
            screenSize = SIZE_SMALL;
        else if (maxDim <= 320)
            screenSize = SIZE_MED;
        else
            screenSize = SIZE_LARGE;
    }

    // ── Геттеры SizeClass ────────────────────────────────────────────────────
    public static int get() {
        return screenSize;
    }

    public static int getW() {
        return w;
    }

    public static int getH() {
        return h;
    }

    public static boolean isTiny() {
        return screenSize == SIZE_TINY;
    }

    public static boolean isSmall() {
        return screenSize == SIZE_SMALL;
    }

    public static boolean isMed() {
        return screenSize == SIZE_MED;
    }

    public static boolean isLarge() {
        return screenSize == SIZE_LARGE;
    }

    // Для слабых устройств (TINY/SMALL)
    public static boolean isLowEnd() {
        // Relies on the constant order TINY < SMALL < MED < LARGE.
        return screenSize <= SIZE_SMALL;
    }

    // Для мощных устройств (LARGE)
    public static boolean isHighEnd() {
        return screenSize >= SIZE_LARGE;
    }

    // ── Размер блока ─────────────────────────────────────────────────────────
    // Базовое значение блока в пикселях
    public static int getBlockSize() {
        // init assigns only the four constants, so default is shared with LARGE just as a
        // fallback.
        switch (screenSize) {
            case SIZE_TINY:
                return 12;
            case SIZE_SMALL:
                return 16;
            case SIZE_MED:
                return 20;
            case SIZE_LARGE:
            default:
                return 28;
        }
    }

    // ── Размер игрока ─────────────────────────────────────────────────────────
    public static int getPlayerSize() {
        // The player takes exactly one block.
        return getBlockSize();
    }

    // ── Размер сетки мира ────────────────────────────────────────────────────
    public static int getGridSize() {
        // TINY and SMALL share a grid of 16.
        switch (screenSize) {
            case SIZE_TINY:
                return 16;
            case SIZE_SMALL:
                return 16;
            case SIZE_MED:
                return 20;
            case SIZE_LARGE:
            default:
                return 32;
        }
    }

    // ── FPS ───────────────────────────────────────────────────────────────────
    // Маленькие экраны — 15–20 FPS, большие — 30–60 FPS
    public static int getFps() {
        // Frame time follows as 1000 / fps: about 66 ms at 15 and about 16 ms at 60.
        switch (screenSize) {
            case SIZE_TINY:
                return 15;
            case SIZE_SMALL:
                return 20;
            case SIZE_MED:
                return 30;
            case SIZE_LARGE:
            default:
                return 60;
        }
    }

    // ── Количество ботов ─────────────────────────────────────────────────────
    public static int getBotCount() {
        switch (screenSize) {
            case SIZE_TINY:
                return 20;
            case SIZE_SMALL:
                return 40;
            case SIZE_MED:
                return 70;
            case SIZE_LARGE:
            default:
                return 100;
        }
    }

    // ── Качество рисования ───────────────────────────────────────────────────
    // 0 = минимальное (TINY)
    // 1 = стандартное (SMALL/MED)
    // 2 = максимальное (LARGE)
    public static int getQuality() {
        switch (screenSize) {
            case SIZE_TINY:
                return 0;
            case SIZE_SMALL:
                return 1;
            case SIZE_MED:
                return 1;
            case SIZE_LARGE:
            default:
                return 2;
        }
    }

    // ── Максимальный радиус чата ─────────────────────────────────────────────
    public static int getChatRadius() {
        switch (screenSize) {
            case SIZE_TINY:
                return 40;
            case SIZE_SMALL:
                return 50;
            case SIZE_MED:
                return 60;
            case SIZE_LARGE:
            default:
                return 80;
        }
    }

    // ── Шаг движения ────────────────────────────────────────────────────────
    public static int getMoveStep() {
        // LARGE uses the same step as MED.
        switch (screenSize) {
            case SIZE_TINY:
                return 3;
            case SIZE_SMALL:
                return 4;
            case SIZE_MED:
                return 5;
            case SIZE_LARGE:
                return 5;
            default:
                return 5;
        }
    }

    // ── Плавность камеры ─────────────────────────────────────────────────────
    // Скорость следования камеры за игроком
    public static int getCamSmooth() {
        // TINY and SMALL use 4. MED and LARGE use 3.
        switch (screenSize) {
            case SIZE_TINY:
                return 4;
            case SIZE_SMALL:
                return 4;
            case SIZE_MED:
                return 3;
            case SIZE_LARGE:
                return 3;
            default:
                return 3;
        }
    }
}
// ═══════════════════════════════════════════════════════════════════════════════
// END ScreenInfo.java
// ═══════════════════════════════════════════════════════════════════════════════
