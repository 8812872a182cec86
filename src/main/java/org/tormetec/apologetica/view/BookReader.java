/*
 * Lays out preprocessed book text into column pages and draws the title page, a spread of chapter
 * text, a contents screen, a status line and a brightness slider. setOptions must come before
 * setData, because setData reads the options. Both end in requestPositionRelocation, which lays
 * out the current chapter through calculate into page starts, break flags and space widths, and
 * starts BookCalculatorTask to count every chapter's pages in the background. Drawing and word
 * hit-testing replay that same layout. Touches, swipes and pinches become page turns, quick
 * actions, word picks, brightness and font-size changes; worker threads change shared fields and
 * post page steps and redraws to UniversalHandler.
 */
package org.tormetec.apologetica.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.tormetec.apologetica.R;
import org.tormetec.apologetica.model.Book;
import org.tormetec.apologetica.model.OptionsMain;
import org.tormetec.apologetica.model.Position;
import org.tormetec.apologetica.model.ReaderZone;
import org.tormetec.apologetica.util.AssetLoaderKt;
import org.tormetec.apologetica.util.EsHyphenator;
import org.tormetec.apologetica.util.Hyphenator;

/**
 * One screen shows currentColumnCount consecutive column pages. So page, globalPage and conPage
 * move in steps of that count, and drawing and hit-testing read the positions from page to page +
 * currentColumnCount - 1.
 */
public class BookReader extends View {

    /**
     * Serves as the value of touch for a plain press that may still become a long press, and as
     * the Message.what the long-press thread sends for it. TOUCH_ACTION + 1 marks a long action
     * that already fired. It has to differ from 0, 1 and -1, which the handler and the page-repeat
     * counter also use.
     */
    private static final int TOUCH_ACTION = 23542635;
    /**
     * The characters that end a word. When word buttons are built and words are underlined in
     * dictionary or error mode, any character absent from this string counts as part of a word.
     */
    final private String DELIMITERS = "\u00a1\u00bf?!(),./[]:;\u201a\u201e\u2018\u2019\u201c\u201d\u2013\u2014\u2022\u00ab\u00ac\u00ad\u00bb\u00b7\n\r\t ";
    /**
     * Drawn after a line that ends inside a hyphenated word; calculate reserves its width when it
     * picks the break point.
     */
    final private String HYPHENATOR = "-";
    /**
     * Погрешность при разбивке на страницы
     */
    final private int EPS_PAGINATOR = 3;
    /**
     * Погрешность при определении начала строки
     */
    final private float EPS_NEWLINE = 0.5f;
    /**
     * Количество шагов анимации перелистывания страниц
     */
    final private int ANIM_LENGTH = 5;
    /**
     * Высота статусной строки в пикселах
     */
    private int STATUS_HEIGHT = 10;
    /**
     * Высота индикатора скроллинга в пикселах
     */
    private int STATUS_SCROLL = 8;
    /**
     * Отступы в пикселах
     */
    private int STATUS_PADDING = 3;
    /**
     * Высота шрифта в статусной строке в пикселах
     */
    private int STATUS_SIZE = 14;
    /**
     * Расстояние между колонками в пикселах
     */
    private int INTERPAGE_PADDING = 5;
    /**
     * Коэффициент увеличения шрифта заголовка главы
     */
    final private float COEF_SIZE_CHAPTER = 1.2f;
    /**
     * Коэффициент увеличения шрифта заголовка книги
     */
    final private float COEF_SIZE_BOOK_TITLE = 1.85f;
    /**
     * Коэффициент увеличения шрифта автора книги
     */
    final private float COEF_SIZE_BOOK_AUTHOR = 1.2f;
    /**
     * Коэффициент увеличения шрифта заголовка оглавления
     */
    final private float COEF_SIZE_CONTENTS_HEADER = 1.1f;
    /**
     * Коэффициент умножения шрифта пункта оглавления
     */
    final private float COEF_SIZE_CONTENTS_ITEM = 0.8f;
    /**
     * Коэффициент расстояния между строк
     */
    final private float COEF_SPACING = 2;
    /**
     * Коэффициент расстояния между строк заголовка оглавления
     */
    final private float COEF_SPACING_CONTENTS_HEADER = 1.8f;
    /**
     * Коэффициент расстояния между строк навигационного блока в оглавлении
     */
    final private float COEF_SPACING_CONTENTS_FOOTER = 1.2f;
    /**
     * Коэффициент расстояния между соседними информационными блоками
     */
    final private float COEF_INTERSPACE_CONTENTS = 0.5f;
    /**
     * Коэффициент уменьшения расстояния между словами при выравнивании
     */
    final private float COEF_SPACE_SHRINK = 0.8f;
    /**
     * Максимальный вертикальный дрифт для распознавания флинг-события
     */
    private int FLING_VERT_THRESHOLD = 75;
    /**
     * Минимальная горизонтальная смена для распознавания флинг-события
     */
    private int FLING_HORZ_MINIMAL = 100;
    /**
     * Отступ блока регулировки яркости от края
     */
    private int BRIGHT_FRAME_MARGIN = 25;
    /**
     * Внутренний отступ блока регулировки яркости
     */
    private int BRIGHT_FRAME_PADDING = 20;
    /**
     * Толщина полосы регулировки яркости
     */
    private int BRIGHT_FRAME_THICK = 6;
    /**
     * Шаг изменения яркости
     */
    private float BRIGHT_VALUE_STEP = 0.086f;
    /**
     * Минимальный уровень яркости
     */
    private float BRIGHT_VALUE_MIN = 0.055f;
    /**
     * Максимальный уровень яркости
     */
    private float BRIGHT_VALUE_MAX = 1.0f;
    /**
     * Длительность анимации яркости
     */
    private int BRIGHT_ANIM_DURATION = 15;
    /**
     * Минимальное значение для распознавания изменения яркости
     */
    private int BRIGHT_FLING_THRESH = 15;
    /**
     * Минимальный размер шрифта абзаца
     */
    private int FONTSIZE_MIN;
    /**
     * Максимальный размер шрифта абзаца
     */
    private int FONTSIZE_MAX;
    /**
     * Высота области индикатора яркости в пикселях
     */
    private int BRIGHT_FRAME_HEIGHT;
    /**
     * Ширина области индикатора яркости в пикселях
     */
    private int BRIGHT_FRAME_WIDTH;
    /**
     * Дистанция жеста, изменяющая яркость на один шаг
     */
    private int BRIGHT_FLING_STEP;
    /**
     * Книга
     */
    private Book book = null;
    /**
     * Предобработанный текст книги
     */
    private List<String>[] bookText = null;
    /**
     * Текущий номер главы
     */
    private int chapter = -1;
    /**
     * Номер текущей страницы (с нуля)
     */
    private int page = 0;
    /**
     * Максимальное количество страниц главы
     */
    private int maxPages = 0;
    /**
     * Текущий номер страницы книги
     */
    private int globalPage = 0;
    /**
     * Количество страниц книги
     */
    private int globalSize = 0;
    /**
     * Отображается ли оглавление
     */
    private boolean contentsShowing = false;
    /**
     * Номер текущей страницы оглавления
     */
    private int conPage = 0;
    /**
     * Количество страниц оглавления
     */
    private int conTotalPages = 0;
    /**
     * Вертикальный отступ заголовка оглавления
     */
    private int conHeaderOffset = 0;
    /**
     * Вертикальный отступ навигационной строки оглавления (снизу)
     */
    private int conFooterOffset = 0;
    /**
     * Кнопка оглавления, на которую нажали
     */
    private int conButtonPressed = -2;
    /**
     * Признак долгих кликов
     */
    private int touch = 0;
    /**
     * Шаг анимации перелистывания страниц (знак задает направление)
     */
    private int animation = 0;
    /**
     * Идет ли уменьшение или увеличение
     */
    private boolean scaleBegan = false;
    /**
     * Коэффициент масштабирования
     */
    private float scaleFactor = 1.0f;
    /**
     * Зона, в которой произошло нажатие
     */
    private ReaderZone touchZone;
    /**
     * Х-координата, на которую нажали
     */
    private float touchX;
    /**
     * У-координата, на которую нажали
     */
    private float touchY;
    /**
     * Включен ли постраничный словарь
     */
    private boolean dictionaryEnabled = false;
    /**
     * Включен ли список ошибок
     */
    private boolean errorsEnabled = false;
    /**
     * Кнопка, на которую нажали (слово со страницы)
     */
    private int wordButtonPressed = -1;
    /**
     * Текущее время
     */
    private int time = 0;
    /**
     * Количество колонок
     */
    private int currentColumnCount = 1;
    /**
     * Настройки программы
     */
    private OptionsMain options;
    /**
     * Основной шрифт
     */
    private Typeface regularFont;
    /**
     * Шрифт заголовков
     */
    private Typeface headerFont;
    /**
     * Шрифт для bold
     */
    private Typeface boldFont;
    /**
     * Шрифт для italic
     */
    private Typeface italicFont;
    /**
     * Расстановщик переносов
     */
    private Hyphenator hyphenator;
    /**
     * Слушатель перехода к соседней книге
     */
    private OnTranscendCurrentBookListener transcendCurrentBookListener;
    /**
     * Объект для отрисовки
     */
    private Paint paint;
    /**
     * Объект для отрисовки оглавления
     */
    private Paint conPaint;
    /**
     * Текущие позиции
     */
    private List<Position> currentPositions;
    /**
     * Текущие расстановки дефисов для постраничного отображения
     */
    private SparseArray<SparseBooleanArray> currentHyphens;
    /**
     * Текущие расстановки пробелов в растяжку для постраничного отображения
     */
    private SparseArray<SparseArray<Float>> currentSpacings;
    /**
     * Позиции в оглавлении
     */
    private List<Position> contentPositions;
    /**
     * Слово "Ждите" для отображения во время вычисления
     */
    private String waitWord;
    /**
     * Слово "Назад" для навигации по оглавлению
     */
    private String backWord;
    /**
     * Слово "Вперед" для навигации по оглавлению
     */
    private String forwWord;
    /**
     * Обработчик сообщений
     */
    private UniversalHandler handler;
    /**
     * Снимок страницы для эффекта пролистывания
     */
    private Bitmap bitmapStorage;
    /**
     * Экранные кнопки оглавления
     */
    private List<ContentButton> contentButtons;
    /**
     * Экранные кнопки слов страницы
     */
    private List<WordButton> wordButtons;
    /**
     * Поток анимации индикатора яркости
     */
    private BrightnessThread brightnessThread;
    /**
     * Поток долгого нажатия
     */
    private LongTouchThread ltThread;
    /**
     * Обработчик анимации перелистывания
     */
    private AnimationThread anThread;
    /**
     * Часы строки состояния
     */
    private Runnable clockTicker;
    /**
     * Обработчик тача
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        // Every event goes to the pinch detector first, and once a pinch has begun the rest is
        // ignored. Otherwise presses and releases are routed by mode: the contents screen, plain
        // reading, or word picking when the dictionary or error list is on. Returning true for
        // every event keeps the rest of the gesture coming to this listener.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The detector must see each event, including those in other modes, because
            // onScaleBegin itself decides whether a pinch is accepted.
            scaleGestureDetector.onTouchEvent(event);
            // Skipping the rest keeps a two-finger zoom from also turning pages or pressing
            // buttons.
            if (scaleBegan) {
                return true;
            }
            // Числовые параметры и переменные
            float x = event.getX(), y = event.getY();
            int i;
            // getAction is not masked, so the pointer-down and pointer-up events of a second
            // finger match no case and fall through to the return.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // conButtonPressed records what the finger went down on. The values are -1 for
                    // the header, -3 for the back half and -4 for the forward half of the
                    // navigation strip, an index of contentButtons for an entry, and -2 for
                    // nothing.
                    if (contentsShowing) {
                        if (event.getY() < conHeaderOffset) {
                            // -- Нажали на заголовок --
                            conButtonPressed = -1;
                            invalidate();
                        } else if (event.getY() >= getHeight() - conFooterOffset) {
                            // -- Нажали на навигационную полосу --
                            conButtonPressed = event.getX() <= getWidth() / 2 ? -3 : -4;
                            invalidate();
                        } else {
                            // Each button stores the page index of the first column of its spread,
                            // so only entries on the spread now shown at conPage can match.
                            for (i = 0; i < contentButtons.size(); i++)
                                if (contentButtons.get(i).check(conPage, (int) event.getX(), (int) event.getY())) {
                                    conButtonPressed = i;
                                    invalidate();
                                    break;
                                }
                        }
                    } else if (!dictionaryEnabled && !errorsEnabled) {
                        // -- Нажали на текст --
                        touchX = (int) event.getX();
                        // The press point is the origin for fling detection on release and for the
                        // brightness gesture in ACTION_MOVE.
                        touchY = (int) event.getY();
                        touchZone = getZoneForCoords(touchX, touchY);
                        // A plain press starts as TOUCH_ACTION. Unless a release comes first, the
                        // long-press thread turns it into a long quick action after 500 ms.
                        touch = TOUCH_ACTION;
                        if (quickActionListener != null) {
                            // When the listener allows a long page turn in this zone, touch
                            // becomes 1 or -1, so the long-press thread steps pages instead. The
                            // snapshot for the slide shown on release is taken now. Both checks
                            // run, so if both allow the zone, the previous-page setting wins.
                            if (quickActionListener.checkNextPageLongAction(touchZone)) {
                                BookReader.this.storeCurrentBitmap();
                                BookReader.this.touch = 1;
                            }
                            if (quickActionListener.checkPreviousPageLongAction(touchZone)) {
                                BookReader.this.storeCurrentBitmap();
                                BookReader.this.touch = -1;
                            }
                        }
                        // startTouchThread stops any earlier long-press thread first, so one
                        // gesture drives at most one thread.
                        startTouchThread();
                    } else {
                        // In word-pick mode, the first button whose rectangle holds the point is
                        // highlighted. Nothing fires until the release lands on the same button.
                        for (i = 0; i < wordButtons.size(); i++)
                            if (wordButtons.get(i).check(event.getX(), event.getY())) {
                                wordButtonPressed = i;
                                invalidate();
                                break;
                            }
                    }
                    break;
                // Moves only cancel a highlighted press, so a finger that slides off its target
                // and lifts does nothing.
                case MotionEvent.ACTION_MOVE:
                    // -- Режим оглавления --
                    if (contentsShowing &&
                            (conButtonPressed == -1 && event.getY() > conHeaderOffset
                                    || conButtonPressed == -3 && (event.getY() < getHeight() - conFooterOffset || event.getX() > getWidth() / 2)
                                    || conButtonPressed == -4 && (event.getY() < getHeight() - conFooterOffset || event.getX() < getWidth() / 2)
                                    || conButtonPressed > -1 && conButtonPressed < contentButtons.size() &&
                                    !contentButtons.get(conButtonPressed).check(conPage, (int) event.getX(), (int) event.getY()))) {
                        // Cleared when the finger leaves the pressed target: below the header, out
                        // of the navigation strip or across to its other half, or outside the
                        // entry's rectangle.
                        conButtonPressed = -2;
                        invalidate();
                    }
                    // -- Режим словарей --
                    if ((dictionaryEnabled || errorsEnabled) && wordButtonPressed > -1 &&
                            wordButtonPressed < wordButtons.size())
                        if (!wordButtons.get(wordButtonPressed).check(event.getX(), event.getY())) {
                            // The pressed word is dropped as soon as the finger leaves its
                            // rectangle.
                            wordButtonPressed = -1;
                            invalidate();
                        }
                    // -- Регулировка яркости жестом у левого края --
                    if (brightnessTimeout < 0 ||
                            x < BRIGHT_FRAME_MARGIN + BRIGHT_FRAME_WIDTH &&
                                    Math.abs(x - touchX) <= BRIGHT_FLING_THRESH &&
                                    Math.abs(y - touchY) >= BRIGHT_FLING_STEP) {
                        // Reached in two cases. Either brightnessTimeout is below zero, meaning
                        // the adjustment already started in this gesture, or the finger is in the
                        // left strip with at most BRIGHT_FLING_THRESH of sideways drift and at
                        // least BRIGHT_FLING_STEP of vertical travel. Stopping the long-press
                        // thread keeps the press from also becoming a quick action or a page
                        // repeat.
                        stopTouchThread();
                        // Each BRIGHT_FLING_STEP of upward travel adds BRIGHT_VALUE_STEP, clamped
                        // to [BRIGHT_VALUE_MIN, BRIGHT_VALUE_MAX]. With a 48 px step, moving up 96
                        // px from 0.5 gives 0.5 + 2 × 0.086 = 0.672. Passing false skips the fade
                        // timer while the finger is down.
                        changeBrightness(Math.max(
                                BRIGHT_VALUE_MIN, Math.min(
                                        BRIGHT_VALUE_MAX, brightness +
                                                (touchY - y) / BRIGHT_FLING_STEP * BRIGHT_VALUE_STEP)), false);
                        // The anchor moves to the current point, so the next change is measured
                        // from here rather than from the press.
                        touchX = x;
                        touchY = y;
                        // With touchZone null, a release compares its zone with null. For any zone
                        // the lookup finds, lifting the finger after the adjustment turns no page
                        // and fires no quick action.
                        touchZone = null;
                        // -1 keeps the slider drawn, because onDraw draws it for any nonzero
                        // value. It also lets later moves skip the start checks.
                        brightnessTimeout = -1;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // The long-press thread stops on every release. A long action it already fired
                    // has left touch at TOUCH_ACTION + 1.
                    stopTouchThread();
                    // меняем яркость
                    if (brightnessTimeout < 0) changeBrightness(brightness, true);
                    if (contentsShowing) {
                        // Actions fire on release and depend on where the finger lifts. On the
                        // header, the title page opens and the contents close, whatever was
                        // pressed. On the navigation strip, a page turn needs the press to have
                        // started on the same half.
                        if (event.getY() < conHeaderOffset) {
                            // -- Нажали на заголовок --
                            calculateFirstPage();
                            switchContents(false);
                        } else if (event.getY() >= getHeight() - conFooterOffset) {
                            // -- Нажали на навигационную полосу --
                            if (conButtonPressed == -3 && event.getX() <= getWidth() / 2)
                                goToContentsPreviousPage();
                            else if (conButtonPressed == -4 && event.getX() > getWidth() / 2)
                                goToContentsNextPage();
                        } else {
                            // An entry opens only when press and release fall on the same button.
                            // Buttons are added one per chapter in order, so the index is the
                            // chapter number.
                            if (conButtonPressed > -1 && conButtonPressed < contentButtons.size())
                                // -- Нажатие на пункт оглавления --
                                if (contentButtons.get(conButtonPressed).check(conPage, (int) event.getX(), (int) event.getY())) {
                                    calculateSpecificChapter(conButtonPressed);
                                    switchContents(false);
                                }
                        }
                        // The highlight is cleared on every release on the contents screen.
                        conButtonPressed = -2;
                        invalidate();
                    } else if (!dictionaryEnabled && !errorsEnabled) {
                        ReaderZone releaseZone = getZoneForCoords(x, y);
                        // A near-horizontal swipe overrides the press; at 160 dpi that means up to
                        // 75 px of vertical drift and at least 100 px of horizontal travel. A
                        // swipe to the right sets touch to -1 (previous page) and a swipe to the
                        // left sets 1 (next page). touchZone takes the release zone so the zone
                        // check below passes.
                        if (Math.abs(y - touchY) <= FLING_VERT_THRESHOLD &&
                                Math.abs(x - touchX) >= FLING_HORZ_MINIMAL) {
                            touch = x > touchX ? -1 : 1;
                            touchZone = releaseZone;
                        }
                        // -- Выполняем действие --
                        if (releaseZone == touchZone) {
                            // Nothing happens when the finger lifts in a different zone from the
                            // one it went down in. TOUCH_ACTION means a short press, so the quick
                            // action fires with the long flag false.
                            if (touch == TOUCH_ACTION) {
                                if (quickActionListener != null) {
                                    quickActionListener.onQuickActionTriggered(releaseZone, false);
                                }
                            } else if (touch == 1) {
                                // touch is still exactly 1 or -1 after a fling, or after a press
                                // allowed to repeat but released before the first repeat. So one
                                // animated page turn is done.
                                goToNextPage(1);
                            } else if (touch == -1) {
                                goToPreviousPage(1);
                            } else if (touch != TOUCH_ACTION + 1 && touch != 0) {
                                // A larger count means the long-press thread already stepped
                                // pages, so only the slide from the snapshot taken on press is
                                // left, in the direction of the sign: touch 7 gives 1 and touch -3
                                // gives -1. TOUCH_ACTION + 1 (long action already fired) and 0 do
                                // nothing.
                                animation = touch / Math.abs(touch);
                                startAnimationThread();
                            }
                        }
                        // Resetting to 0 also makes a still-running long-press thread see 0 and
                        // end.
                        touch = 0;
                    } else {
                        // The word goes to the listener of the active mode with its chapter,
                        // paragraph and first-character index, and then that mode is turned off. A
                        // release outside the pressed button only clears the highlight.
                        if (wordButtonPressed > -1) {
                            if (wordButtonPressed < wordButtons.size() &&
                                    wordButtons.get(wordButtonPressed).check(event.getX(), event.getY())) {
                                WordButton button = wordButtons.get(wordButtonPressed);
                                if (dictionaryEnabled) {
                                    if (dictionaryListener != null) {
                                        dictionaryListener.onLinkClicked(button.getWord(), chapter, button.getLine(), button.getIndex());
                                    }
                                    switchDictionary(false);
                                } else if (errorsEnabled) {
                                    if (errorsListener != null) {
                                        errorsListener.onLinkClicked(button.getWord(), chapter, button.getLine(), button.getIndex());
                                    }
                                    switchErrors(false);
                                }
                            }
                            wordButtonPressed = -1;
                            invalidate();
                        }
                    }
                    break;
                // A cancelled gesture stops the long-press thread and finishes a brightness drag,
                // but fires no page or button action.
                case MotionEvent.ACTION_CANCEL:
                    stopTouchThread();
                    // меняем яркость
                    if (brightnessTimeout < 0) changeBrightness(brightness, true);
                    break;
            }
            return true;
        }

    };
    /**
     * Масштабирование текста
     */
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Pinch zoom previews the page by scaling the canvas while the fingers move. Only at the end
     * is the scale turned into a new font size and a full relayout.
     */
    private ScaleGestureDetector.OnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
        // Spreading is damped more than pinching. The raw span ratio r becomes (r - 1) × 0.3 + 1
        // when growing and (r - 1) × 0.6 + 1 when shrinking, so doubling the span gives 1.3 and
        // halving it gives 0.7.
        private final float SCALE_REDUCTION_IN = 0.3f;
        private final float SCALE_REDUCTION_OUT = 0.6f;
        private float startingSpan = 1;

        // Turns the final span ratio into a font size: size 40 with a doubled span gives the
        // factor 1.3 and a size of 52, then clamped to [FONTSIZE_MIN, FONTSIZE_MAX]. The size is
        // stored in the shared options, reported to the listener, and the layout is rebuilt at the
        // current position.
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaleBegan = false;
            float newScaleFactor = detector.getCurrentSpan() / startingSpan;
            newScaleFactor = (newScaleFactor - 1) * (newScaleFactor > 1 ? SCALE_REDUCTION_IN : SCALE_REDUCTION_OUT) + 1;
            options.fc_text_size = refineNewFontSize(newScaleFactor);
            if (textSizeListener != null) {
                textSizeListener.onTextSizeChanged(options.fc_text_size);
            }
            requestPositionRelocation(null);
        }

        // A pinch is accepted only in plain reading; returning false leaves the contents and word
        // modes to the touch listener.
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (!contentsShowing && !dictionaryEnabled && !errorsEnabled) {
                // Everything the first finger started is dropped: a pending press, a page-turn
                // slide, a pressed button, the long-press thread and the brightness slider.
                scaleBegan = true;
                scaleFactor = 1;
                animation = 0;
                touch = 0;
                conButtonPressed = -2;
                wordButtonPressed = -1;
                stopTouchThread();
                stopAnimationThread();
                brightnessTimeout = 0;
                startingSpan = detector.getCurrentSpan();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (scaleBegan) {
                // Only the preview factor changes here. onDraw scales the canvas around its centre
                // by it, and the text is not laid out again until onScaleEnd.
                scaleFactor = detector.getCurrentSpan() / startingSpan;
                scaleFactor = (scaleFactor - 1) * (scaleFactor > 1 ? SCALE_REDUCTION_IN : SCALE_REDUCTION_OUT) + 1;
                scaleFactor = adjustScaleFactor(scaleFactor);
                invalidate();
            }
            return true;
        }

        // Rounds current size × factor and clamps it: size 30 with factor 0.7 gives 21, which is
        // raised to FONTSIZE_MIN if it is below that.
        private int refineNewFontSize(float scaleFactor) {
            int fontSize = Math.round(options.fc_text_size * scaleFactor);
            if (fontSize < FONTSIZE_MIN) fontSize = FONTSIZE_MIN;
            if (fontSize > FONTSIZE_MAX) fontSize = FONTSIZE_MAX;
            return fontSize;
        }

        // Keeps the preview within the size limits: a factor that would pass a limit is replaced
        // by that limit divided by the current size.
        private float adjustScaleFactor(float scaleFactor) {
            int fontSize = Math.round(options.fc_text_size * scaleFactor);
            if (fontSize < FONTSIZE_MIN) return FONTSIZE_MIN / options.fc_text_size;
            else if (fontSize > FONTSIZE_MAX) return FONTSIZE_MAX / options.fc_text_size;
            else return scaleFactor;
        }
    };
    /**
     * Текущая яркость
     */
    private float brightness;
    /**
     * Количество раскадровок, оставшихся до окончания анимации яркости
     */
    private int brightnessTimeout;
    /**
     * Слушатель выбора слова для словаря
     */
    private BookReader.OnWordLinkClickedListener dictionaryListener;
    /**
     * Слушатель выбора слова для списка ошибок
     */
    private BookReader.OnWordLinkClickedListener errorsListener;
    /**
     * Слушатель изменения размера шрифта
     */
    private BookReader.OnTextSizeChangedListener textSizeListener;
    /**
     * Слушатель быстрых действий
     */
    private BookReader.OnQuickActionsListener quickActionListener;
    /**
     * Слушатель смены яркости фона
     */
    private BookReader.OnBrightnessListener brightnessListener;
    /**
     * Фоновая задача подсчета страниц книги
     */
    private BookCalculatorTask bookCalculator;
    /**
     * Слушатель отмены, который никогда не отменяет расчет
     */
    private BookCalculatorCancelListener alwaysFalseCancelListener = new BookCalculatorCancelListener() {
        // Used for the synchronous layouts on the UI thread, which must run to the end. Only the
        // background task passes a listener that can cancel.
        @Override
        public boolean isCancelled() {
            return false;
        }
    };
    /**
     * Номера первых страниц глав в книге
     */
    private int[] globalIndicies;

    /**
     * Конструктор класса
     */
    public BookReader(Context context, AttributeSet attrs) {
        // Both constructors run the same initialize, which needs the context to be an Activity
        // because it reads the window's brightness.
        super(context, attrs);
        this.initialize(context);
    }

    /**
     * Конструктор класса
     */
    public BookReader(Context context) {
        super(context);
        this.initialize(context);
    }

    /**
     * Инициализация
     */
    private void initialize(Context context) {
        // Нужные ссылки
        this.paint = generatePaint();
        // The contents screen has its own Paint, so its styles never carry over into the page
        // paint, which the page drawing code changes all the time.
        this.conPaint = generatePaint();
        this.waitWord = context.getString(R.string.reader_wait);
        this.backWord = context.getString(R.string.reader_back);
        this.forwWord = context.getString(R.string.reader_forw);
        // The handler is bound to the looper of the thread that constructs the view. The clock and
        // the worker threads send to it, so their page steps and redraws run there.
        this.handler = new UniversalHandler(this);
        this.contentButtons = new ArrayList<>();
        this.wordButtons = new ArrayList<>();
        // Рассчитываем габаритные параметры
        int density = context.getResources().getDisplayMetrics().densityDpi;
        // Sizes given in density-independent pixels become device pixels as value × densityDpi /
        // 160. Multiplying before dividing keeps integer precision: STATUS_HEIGHT 10 at 480 dpi
        // becomes 30 px. The fields belong to the instance and are scaled once, from the
        // constructor.
        this.STATUS_HEIGHT = this.STATUS_HEIGHT * density / 160;
        this.STATUS_PADDING = this.STATUS_PADDING * density / 160;
        this.STATUS_SCROLL = this.STATUS_SCROLL * density / 160;
        this.STATUS_SIZE = this.STATUS_SIZE * density / 160;
        this.INTERPAGE_PADDING = this.INTERPAGE_PADDING * density / 160;
        this.FLING_VERT_THRESHOLD = this.FLING_VERT_THRESHOLD * density / 160;
        this.FLING_HORZ_MINIMAL = this.FLING_HORZ_MINIMAL * density / 160;
        this.BRIGHT_FRAME_MARGIN = this.BRIGHT_FRAME_MARGIN * density / 160;
        this.BRIGHT_FRAME_PADDING = this.BRIGHT_FRAME_PADDING * density / 160;
        this.BRIGHT_FRAME_THICK = this.BRIGHT_FRAME_THICK * density / 160;
        this.BRIGHT_FLING_THRESH = this.BRIGHT_FLING_THRESH * density / 160;
        // The font size limits come from integer resources and are scaled the same way; the pinch
        // handlers clamp sizes to them.
        this.FONTSIZE_MIN = getResources().getInteger(R.integer.picker_fontsize_min) * density / 160;
        this.FONTSIZE_MAX = getResources().getInteger(R.integer.picker_fontsize_max) * density / 160;
        // Слушатель событий
        this.setOnTouchListener(onTouchListener);
        this.scaleGestureDetector = new ScaleGestureDetector(context, onScaleGestureListener);
        // Определяем текущую яркость фона
        this.brightness = ((Activity) context).getWindow().getAttributes().screenBrightness;
        // A negative window brightness means the window follows the system setting. In that case
        // the system value, 0..255, is scaled to 0..1, so 128 gives about 0.502; if the setting is
        // absent, 0.1 is used.
        if (brightness < 0) {
            try {
                this.brightness =
                        Settings.System.getInt(context.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS)
                                / 255.0f;
            } catch (Settings.SettingNotFoundException ex) {
                this.brightness = 0.1f;
            }
        }
        // Часы
        this.clockTicker = new Runnable() {
            // Keeps the time as minutes since midnight, so 14:05 is 845, and redraws only when the
            // minute changes.
            public void run() {
                Calendar calendar = Calendar.getInstance();
                int newTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
                if (BookReader.this.time != newTime) {
                    BookReader.this.time = newTime;
                    invalidate();
                }
                // Reposts itself every second, so the status bar clock stays current to within a
                // second, until the view leaves its window.
                BookReader.this.handler.postDelayed(this, 1000);
            }
        };
        // The first tick runs as soon as the handler's queue reaches it, and each tick reposts
        // itself.
        this.handler.post(clockTicker);
    }

    /**
     * Задание параметров
     *
     * @param book  Книга
     * @param text  Предобработанный текст книги
     * @param place Позиция
     */
    public void setData(Book book, List<String>[] text, Position place) {
        // отменяем задачу если имеется
        if (bookCalculator != null) {
            // A running total-pages task reads book and bookText through this view, so it is
            // cancelled before they are replaced. The relocation below starts a new one.
            bookCalculator.cancel(true);
        }
        this.book = book;
        this.bookText = text;
        // options is dereferenced here, so setOptions must have been called before setData.
        this.hyphenator = new EsHyphenator(options.hyphenateMode == 2);
        // A new book always opens on its text, not on the contents screen.
        this.contentsShowing = false;
        // Lays out the chapter of place synchronously and shows the page that holds it.
        this.requestPositionRelocation(place);
    }

    /**
     * Метод генерации Painter'а
     */
    private Paint generatePaint() {
        // Anti-aliased, left-aligned and with a hairline stroke. Each layout pass makes its own
        // Paint from this, so it never shares one with drawing.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStrokeWidth(0);
        return paint;
    }

    /**
     * Переход на предыдущую страницу
     */
    private void calculatePreviousPage() {
        // >> В режиме оглавления листаем оглавление
        if (contentsShowing) {
            // On the contents screen, both directions move by a whole spread and stop at the first
            // or last one.
            if (conPage > 0) {
                conPage -= currentColumnCount;
                this.invalidate();
            }
        } else {
            // Inside a chapter only the indices move; the layout in currentPositions stays valid.
            if (page > 0) {
                page -= currentColumnCount;
                globalPage -= currentColumnCount;
                invalidate();
            } else {
                // Going back from chapter 0 opens the title page, chapter -1.
                if (chapter == 0) {
                    calculateFirstPage();
                } else if (chapter > 0) {
                    // The previous chapter is laid out synchronously and opened on its last
                    // spread. totalPages is padded to a multiple of the column count, so with 2
                    // columns and 8 pages, page becomes 6.
                    CalculationResult result = calculate(book, bookText, chapter - 1, null, alwaysFalseCancelListener);
                    currentPositions = result.positions;
                    currentHyphens = result.hyphens;
                    currentSpacings = result.spacings;
                    chapter--;
                    maxPages = result.totalPages;
                    page = maxPages > 0 ? maxPages - currentColumnCount : 0;
                    globalPage -= currentColumnCount;
                    invalidate();
                }
            }
            // Word buttons hold the screen rectangles of the shown words, so they are rebuilt
            // whenever the page changes while a word mode is on.
            if (dictionaryEnabled || errorsEnabled) {
                calculateWordButtons(wordButtons, currentHyphens, currentSpacings);
            }
        }
    }

    /**
     * Переход на следующую страницу
     */
    private void calculateNextPage() {
        // >> В режиме оглавления листаем оглавление
        if (contentsShowing) {
            // conPage stays on the first column of a spread and goes no further than conTotalPages
            // - currentColumnCount.
            if (conPage < conTotalPages - currentColumnCount) {
                conPage += currentColumnCount;
                this.invalidate();
            }
        } else {
            if (page < maxPages - currentColumnCount) {
                page += currentColumnCount;
                globalPage += currentColumnCount;
                invalidate();
            } else if (chapter < getChapterCount() - 1) {
                // The next chapter is laid out synchronously and opened on its first spread;
                // globalPage moves by one spread, as it does within a chapter.
                CalculationResult result = calculate(book, bookText, chapter + 1, null, alwaysFalseCancelListener);
                currentPositions = result.positions;
                currentHyphens = result.hyphens;
                currentSpacings = result.spacings;
                chapter++;
                maxPages = result.totalPages;
                page = 0;
                globalPage += currentColumnCount;
                invalidate();
            }
            if (dictionaryEnabled || errorsEnabled) {
                calculateWordButtons(wordButtons, currentHyphens, currentSpacings);
            }
        }
    }

    /**
     * Переход на первую страницу
     */
    private void calculateFirstPage() {
        // chapter -1 yields one title position per column and no line data. maxPages is 0 because
        // the title page has no chapter pages to step through.
        CalculationResult result = calculate(book, bookText, -1, null, alwaysFalseCancelListener);
        currentPositions = result.positions;
        currentHyphens = result.hyphens;
        currentSpacings = result.spacings;
        chapter = -1;
        page = 0;
        maxPages = 0;
        globalPage = 0;
        // The title page has no word buttons, so both word modes are turned off.
        switchDictionary(false);
        switchErrors(false);
        invalidate();
    }

    /**
     * Переход на последнюю страницу
     */
    private void calculateLastPage() {
        // The last chapter opens on its last spread. globalPage moves to the book's last spread,
        // or to 0 while the totals are not yet known.
        CalculationResult result = calculate(book, bookText, getChapterCount() - 1, null, alwaysFalseCancelListener);
        currentPositions = result.positions;
        currentHyphens = result.hyphens;
        currentSpacings = result.spacings;
        chapter = getChapterCount() - 1;
        maxPages = result.totalPages;
        page = maxPages > 0 ? maxPages - currentColumnCount : 0;
        globalPage = globalSize > 0 ? globalSize - currentColumnCount : 0;
        switchDictionary(false);
        switchErrors(false);
        invalidate();
    }

    /**
     * Переход на указанную главу
     */
    private void calculateSpecificChapter(int newChapter) {
        // This fast path needs finished totals, because globalPage is read from globalIndicies.
        // With 2 columns and chapters of 6 and 4 pages, globalIndicies is [2, 8, 12], so chapter 1
        // starts on global page 8. Chapter -1 gives global page 0.
        if (globalSize != 0 && (bookCalculator == null || bookCalculator.isFinished())) {
            CalculationResult result = calculate(book, bookText, newChapter, null, alwaysFalseCancelListener);
            currentPositions = result.positions;
            currentHyphens = result.hyphens;
            currentSpacings = result.spacings;
            chapter = newChapter;
            maxPages = result.totalPages;
            page = 0;
            globalPage = chapter > -1 && globalIndicies != null ? globalIndicies[chapter] : 0;
            switchDictionary(false);
            switchErrors(false);
            invalidate();
        } else {
            // While the totals are unknown or still being counted, a full relocation to the
            // chapter start is done instead, which also restarts the totals task.
            requestPositionRelocation(new Position(newChapter));
        }
    }

    /**
     * Переход на count вперед страниц
     */
    public void goToNextPage(int count) {
        // At the last spread of the book, the move goes to the next book when a listener is set.
        // Without one, the loop below runs and changes nothing.
        if (chapter >= getChapterCount() - 1 && page >= maxPages - currentColumnCount &&
                transcendCurrentBookListener != null) {
            transcendCurrentBookListener.onGoToNextBook();
        } else {
            // The snapshot of the current page must be taken before calculateNextPage changes the
            // page, because the slide animation moves that image away.
            storeCurrentBitmap();
            for (int i = 0; i < count; i++) {
                // The slide starts only when a further page exists, so a step at the end of the
                // book shows no animation. With count above 1, each step restarts the slide.
                if (chapter < getChapterCount() - 1 || page < maxPages - currentColumnCount) {
                    animation = 1;
                    startAnimationThread();
                }
                calculateNextPage();
            }
        }
    }

    /**
     * Переход на count назад страниц
     */
    public void goToPreviousPage(int count) {
        // On the title page, the move goes to the previous book when a listener is set.
        if (chapter == -1 && page == 0 && transcendCurrentBookListener != null) {
            transcendCurrentBookListener.onGoToPreviousBook();
        } else {
            storeCurrentBitmap();
            for (int i = 0; i < count; i++) {
                if (chapter > -1 || page > 0) {
                    animation = -1;
                    startAnimationThread();
                }
                calculatePreviousPage();
            }
        }
    }

    /**
     * Переход на следующую страницу оглавления
     */
    public void goToContentsNextPage() {
        // Contents pages turn with the same snapshot slide as text pages; nothing happens on the
        // last spread.
        if (conPage < conTotalPages - currentColumnCount) {
            this.storeCurrentBitmap();
            animation = 1;
            startAnimationThread();
            calculateNextPage();
        }
    }

    /**
     * Переход на предыдущую страницу оглавления
     */
    public void goToContentsPreviousPage() {
        if (conPage > 0) {
            this.storeCurrentBitmap();
            animation = -1;
            startAnimationThread();
            calculatePreviousPage();
        }
    }

    /**
     * Переход на страницу следующей главы
     */
    public void goToNextChapter() {
        // With a listener set, the last chapter leads to the next book. Without one, the last
        // chapter jumps to its last spread unless it is already there, and an earlier chapter
        // opens the next chapter's first spread.
        if (chapter >= getChapterCount() - 1 && transcendCurrentBookListener != null) {
            transcendCurrentBookListener.onGoToNextBook();
        } else if (chapter == getChapterCount() - 1 && globalPage < globalSize - currentColumnCount) {
            storeCurrentBitmap();
            animation = 1;
            startAnimationThread();
            calculateLastPage();
        } else if (chapter < getChapterCount() - 1) {
            storeCurrentBitmap();
            animation = 1;
            calculateSpecificChapter(chapter + 1);
            startAnimationThread();
        }
    }

    /**
     * Переход на страницу предыдущей главы
     */
    public void goToPreviousChapter() {
        // From the title page, the listener moves to the previous book. Inside a chapter, that
        // chapter's first page opens. On a chapter's first page, the previous chapter opens, and
        // chapter 0 leads to the title page.
        if (chapter == -1 && transcendCurrentBookListener != null) {
            transcendCurrentBookListener.onGoToPreviousBook();
        } else if (page > 0) {
            storeCurrentBitmap();
            animation = -1;
            startAnimationThread();
            // globalPage falls by the same count as page, so it stays in line without consulting
            // the totals.
            globalPage -= page;
            page = 0;
            invalidate();
            switchDictionary(false);
            switchErrors(false);
        } else if (chapter > -1) {
            storeCurrentBitmap();
            animation = -1;
            calculateSpecificChapter(chapter - 1);
            startAnimationThread();
        }
    }

    /**
     * Переход на первую страницу книги
     */
    public void goToFirstPage() {
        // Whether the page moves must be read before calculateFirstPage resets globalPage to 0.
        boolean pageChanges = globalPage > 0;
        calculateFirstPage();
        if (pageChanges) {
            storeCurrentBitmap();
            animation = -1;
            startAnimationThread();
        }
    }

    /**
     * Переход на последнюю страницу книги
     */
    public void goToLastPage() {
        // Read before calculateLastPage moves globalPage to the end, so no slide is shown when the
        // view is already on the last spread.
        boolean pageChanges = globalPage < globalSize - currentColumnCount;
        calculateLastPage();
        if (pageChanges) {
            storeCurrentBitmap();
            animation = 1;
            startAnimationThread();
        }
    }

    /**
     * Повышение яркости
     */
    public void increaseBrightness() {
        // One step up, clamped, so 0.95 gives 1.0 rather than 1.036. Passing true starts the fade,
        // so the slider shows only briefly.
        this.changeBrightness(Math.min(BRIGHT_VALUE_MAX, brightness + BRIGHT_VALUE_STEP), true);
    }

    /**
     * Понижение яркости
     */
    public void decreaseBrightness() {
        this.changeBrightness(Math.max(BRIGHT_VALUE_MIN, brightness - BRIGHT_VALUE_STEP), true);
    }

    /**
     * Функция управления яркоcтью фона.
     */
    private void changeBrightness(float newBright, boolean schedule) {
        // The listener receives the new value on every change, including each move of a drag.
        this.brightness = newBright;
        if (this.brightnessListener != null) {
            this.brightnessListener.onBrightnessChanged(brightness);
        }
        if (schedule) {
            // A scheduled change refills the countdown. A thread that is already running just
            // keeps counting down from the new value, so only one runs at a time.
            this.brightnessTimeout = BRIGHT_ANIM_DURATION;
            if (this.brightnessThread == null || !this.brightnessThread.isRunning()) {
                this.brightnessThread = new BrightnessThread();
                this.brightnessThread.start();
            }
        }
        this.invalidate();
    }

    /**
     * Включение/выключение показа оглавления
     */
    public void switchContents(boolean value) {
        if (value) {
            if (book != null) {
                contentsShowing = true;
                // The contents layout targets the current chapter, or the first chapter when on
                // the title page. Chapter number -2 marks positions of the contents screen.
                // contentButtons is refilled with one button per chapter.
                CalculationResult result = calculateContents(new Position(-2, chapter < 0 ? 0 : chapter, 0), contentButtons);
                contentPositions = result.positions;
                conTotalPages = result.totalPages;
                // conPage starts on the spread that holds the current chapter's entry.
                conPage = result.targetPage;
                conButtonPressed = -2;
            }
        } else {
            contentsShowing = false;
        }
        invalidate();
    }

    /**
     * Включение/выключение постраничного словаря
     */
    public void switchDictionary(boolean value) {
        // The dictionary and error modes exclude each other, and both need chapter text on screen.
        // A refused request leaves the mode off.
        if (value && canShowWordLinks()) {
            errorsEnabled = false;
            dictionaryEnabled = true;
            calculateWordButtons(wordButtons, currentHyphens, currentSpacings);
        } else {
            dictionaryEnabled = false;
        }
        invalidate();
    }

    /**
     * Включение/выключение перечня ошибок
     */
    public void switchErrors(boolean value) {
        if (value && canShowWordLinks()) {
            dictionaryEnabled = false;
            errorsEnabled = true;
            calculateWordButtons(wordButtons, currentHyphens, currentSpacings);
        } else {
            errorsEnabled = false;
        }
        invalidate();
    }

    /**
     * Word picking needs chapter text on screen, so it is refused on the contents screen and on
     * the title page.
     */
    public boolean canShowWordLinks() {
        return !contentsShowing && getCurrentChapter() > -1;
    }

    /**
     * Получение зоны для указанных координат
     */
    private ReaderZone getZoneForCoords(float x, float y) {
        // The view is cut into thirds. At 900 × 1500 px, a touch at (450, 100) gives column 1 and
        // row 0, so the zone number is (2 - 0) × 3 + 1 + 1 = 8, which is TOP.
        int vertIndex = ((int) y / (getHeight() / 3));
        int horIndex = ((int) x / (getWidth() / 3));
        // Зоны нумеруются построчно снизу вверх, слева направо
        switch ((2 - vertIndex) * 3 + horIndex + 1) {
            case 1:
                return ReaderZone.BOTTOM_LEFT;
            case 2:
                return ReaderZone.BOTTOM;
            case 3:
                return ReaderZone.BOTTOM_RIGHT;
            case 4:
                return ReaderZone.LEFT;
            case 5:
                return ReaderZone.CENTER;
            case 6:
                return ReaderZone.RIGHT;
            case 7:
                return ReaderZone.TOP_LEFT;
            case 8:
                return ReaderZone.TOP;
            case 9:
                return ReaderZone.TOP_RIGHT;
            default:
                return null;
        }
    }

    /**
     * Возвращает количество текущих глав
     */
    private int getChapterCount() {
        // Returns -1 without a book, so checks such as chapter < getChapterCount() - 1 fail and no
        // chapter is laid out.
        return book == null ? -1 : book.getChapters().size();
    }

    /**
     * Возвращает текущую главу
     */
    public int getCurrentChapter() {
        return this.chapter;
    }

    /**
     * Возвращает текущую позицию
     */
    public Position getCurrentPosition() {
        // Returns the position of the first column on screen, or null when there is no layout or
        // page is out of range.
        if (this.currentPositions != null && this.page >= 0 &&
                this.page <= this.currentPositions.size() - currentColumnCount) {
            return this.currentPositions.get(this.page);
        } else return null;
    }

    /**
     * Возвращает признак показа оглавления
     */
    public boolean isContentsShowing() {
        return contentsShowing;
    }

    /**
     * Возвращает признак показа постраничного словаря
     */
    public boolean isDictionaryEnabled() {
        return dictionaryEnabled;
    }

    public boolean isErrorsEnabled() {
        return errorsEnabled;
    }

    /**
     * Обработчик событий
     */
    private static class UniversalHandler extends Handler {

        /**
         * A weak reference so pending delayed messages do not keep the view alive.
         */
        private final WeakReference<BookReader> reader;

        UniversalHandler(BookReader parent) {
            this.reader = new WeakReference<>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            BookReader reader = this.reader.get();
            // The message codes are TOUCH_ACTION from the long-press thread, 1 and -1 for held
            // page turning, and 0 for a plain redraw from the worker threads.
            switch (msg.what) {
                case TOUCH_ACTION:
                    // The long quick action fires once, checked and marked here in turn with the
                    // release: TOUCH_ACTION + 1 tells the release handler not to fire the short
                    // action as well, and a release handled first leaves touch at 0.
                    if (reader.touch != TOUCH_ACTION) break;
                    reader.touch++;
                    if (reader.quickActionListener != null) {
                        reader.quickActionListener.onQuickActionTriggered(reader.touchZone, true);
                    }
                    break;
                case 1:
                    // Each repeat message steps ten pages directly, without a snapshot or slide.
                    // At either end of the book the steps do nothing, so a held press never moves
                    // to another book.
                    for (int i = 0; i < 10; i++) reader.calculateNextPage();
                    break;
                case -1:
                    for (int i = 0; i < 10; i++) reader.calculatePreviousPage();
                    break;
                case 0: // Обычная перерисовка
                    reader.invalidate();
                    break;
            }
        }
    }

    /**
     * Задание настроек и шрифтов
     */
    public void setOptions(OptionsMain options, Typeface regularFont) {
        this.options = options;
        this.regularFont = regularFont;
        // The hyphenator is rebuilt because its mode comes from the options.
        this.hyphenator = new EsHyphenator(options.hyphenateMode == 2);
        this.headerFont = AssetLoaderKt.loadTypeface(getContext(), options.fc_text_title, Typeface.DEFAULT_BOLD);
        this.regularFont = AssetLoaderKt.loadTypeface(getContext(), options.fc_text_face, Typeface.DEFAULT);
        this.boldFont = AssetLoaderKt.loadTypeface(getContext(), options.fc_text_bold, Typeface.DEFAULT_BOLD);
        this.italicFont = AssetLoaderKt.loadTypeface(getContext(), options.fc_text_italic, Typeface.DEFAULT);
        // Fonts and sizes change the layout, so the book is laid out again at the current
        // position; without a book this returns at once.
        requestPositionRelocation(null);
    }

    /**
     * Устанавливает слушатель для нажатий на слова со страницы
     */
    public void setDictionaryListener(BookReader.OnWordLinkClickedListener listener) {
        dictionaryListener = listener;
    }

    /**
     * Устанавливает слушатель для нажатий на слова со страницы
     */
    public void setErrorsListener(BookReader.OnWordLinkClickedListener listener) {
        this.errorsListener = listener;
    }

    /**
     * Устанавливает слушатель на изменение размера шрифта
     */
    public void setTextSizeListener(BookReader.OnTextSizeChangedListener listener) {
        this.textSizeListener = listener;
    }

    /**
     * Устанавливает слушатель быстрых действий
     */
    public void setQuickActionListener(BookReader.OnQuickActionsListener listener) {
        this.quickActionListener = listener;
    }

    /**
     * Устанавливает слушатель на изменение яркости
     */
    public void setBrightnessListener(BookReader.OnBrightnessListener listener) {
        this.brightnessListener = listener;
    }

    /**
     * Устанавливает слушатель на переход в следующую/предыдущую книгу
     */
    public void setTranscendCurrentBookListener(BookReader.OnTranscendCurrentBookListener listener) {
        this.transcendCurrentBookListener = listener;
    }

    /**
     * Разбивает главу на страницы, переносы и растяжки пробелов
     */
    private CalculationResult calculate(Book book, List<String>[] bookText, int chapter, Position goToPosition, BookCalculatorCancelListener cancelListener) {
        // Lays out one chapter for the current view size, column count, options and fonts, and
        // draws nothing. It returns where pages start, the line breaks and the justified space
        // widths. The vertical budget is the view height minus the status line. currentLine grows
        // in pixels, and a page starts whenever it reaches a multiple of height, within
        // EPS_PAGINATOR. The background task also calls this, with a listener that can cancel.
        final int height = this.getHeight() - STATUS_HEIGHT;
        final float width = this.getWidth();
        // Uses a Paint of its own because the background task runs this off the UI thread while
        // drawing uses the shared paint.
        final Paint paint = generatePaint();
        CalculationResult result = new CalculationResult();
        // 0. Проверка параметров
        if (book == null || bookText == null || chapter < -1 || chapter > bookText.length - 1) return result;
        // An invalid chapter or absent text has already returned an empty result with no positions
        // and totalPages 0. Cancellation is polled here, before the text and before each
        // paragraph, and a cancelled pass returns what it has so far.
        if (cancelListener.isCancelled()) return result;
        // The title page is one Position(-1) per column, so it fills exactly one spread.
        if (chapter < 0) {
            result.targetPage = 0;
            result.totalPages = currentColumnCount;
            for (int i = 0; i < currentColumnCount; i++) {
                result.positions.add(new Position(-1));
            }
            return result;
        }
        paint.setTextSize(options.fc_text_size);
        paint.setTypeface(regularFont);
        // 1. Заголовок главы
        int currentLine = 0;
        // The chapter title is laid out across the full view width rather than one column, at
        // COEF_SIZE_CHAPTER times the text size. Its positions use paragraph -1 and count words
        // instead of characters.
        String chapterTitle = book.getChapters().get(chapter).getTitle();
        if (chapterTitle != null && chapterTitle.trim().length() > 0) {
            paint.setTextSize(paint.getTextSize() * COEF_SIZE_CHAPTER);
            float step = paint.getTextSize() * COEF_SPACING;
            float spacebreak = paint.measureText(" ");
            int currentPos = 0;
            int i = 0;
            // Before each title line starts, a line whose bottom would cross a page end is pushed
            // to the next page. With height 1000, step 96 and currentLine 950, (950 + 96) % 1000 =
            // 46 < 96, so currentLine jumps to 1000. A page start is recorded when currentLine is
            // within EPS_PAGINATOR of a multiple of height; this also holds at 0, which gives the
            // chapter its first position.
            for (String s : chapterTitle.split(" ")) {
                float breaklen = paint.measureText(s);
                // Перевод на новую строку, если текущая очень длинная
                if (i++ > 0 && currentPos + breaklen > width) {
                    // Wrapped title lines advance by fc_text_spacing × size, while the whole title
                    // block ends with step, which is COEF_SPACING × size.
                    currentLine += options.fc_text_spacing * paint.getTextSize();
                    currentPos = 0;
                }
                // Обеспечиваем, чтобы заголовок не начинался с нижней половинки
                if (currentPos == 0 && (currentLine + step) % height < step)
                    currentLine += height - (currentLine % height);
                // Добавляем позицию
                if (currentPos == 0 && Math.abs(currentLine - height) % height < EPS_PAGINATOR)
                    result.positions.add(new Position(chapter, -1, i - 1));
                if (goToPosition != null && goToPosition.checkPosition(chapter, -1, i - 1))
                    result.targetPage = result.positions.size() - 1;
                // Суммируем расстояние
                currentPos += breaklen + spacebreak;
            }
            currentLine += step;
        }
        // titleHeight is kept to reserve room on the later columns of a title spread. The next
        // line sets the column width to view width / columns minus INTERPAGE_PADDING × (columns -
        // 1): 1200 px with 2 columns and 10 px padding gives 590.
        int titleHeight = currentLine;
        // 2. Цикл по тексту
        int contentColWidth = this.getWidth() / currentColumnCount - INTERPAGE_PADDING * (currentColumnCount - 1);
        if (cancelListener.isCancelled()) return result;
        List<String> currentChapter = bookText[chapter];
        // Each paragraph starts with the regular font at the base size; markup brackets in the
        // text switch typefaces as they are met.
        for (int p = 0; p < currentChapter.size(); p++) {
            if (cancelListener.isCancelled()) return result;
            String line = currentChapter.get(p);
            paint.setTypeface(regularFont);
            paint.setTextSize(options.fc_text_size);
            // step is the gap after a whole paragraph; wrapped lines inside a paragraph advance by
            // fc_text_spacing × size instead.
            float step = paint.getTextSize() * COEF_SPACING;
            float hypWidth = paint.measureText(HYPHENATOR);
            // expandbreak is the narrowest space allowed in justified lines, COEF_SPACE_SHRINK of
            // a natural space, so 10 px becomes 8 px.
            float expandbreak = paint.measureText(" ") * COEF_SPACE_SHRINK;
            float[] widths = new float[line.length()];
            // Widths are measured once, with the regular font, for the whole paragraph including
            // markup characters. Markup characters add nothing to lineWidth because they skip the
            // rest of the loop.
            paint.getTextWidths(line, widths);
            float extraSpace = 0;
            float lineWidth = 0;
            int hyphenBreak = -1;
            int lineSpacesCount = 0, lineSpaceBroken = -1;
            boolean startWord = true;
            int bold = 0, italic = 0;
            // a. строка
            for (int i = 0; i < line.length(); i++) {
                // Распределять пробелы оптимально, если установлен соответствующий флаг
                if (options.fillLine && i == 2) {
                    // In fill mode, the first visual line's spacing entry is keyed at character 2
                    // and starts at the narrow width; it is replaced once that line ends.
                    // Characters before index 2 keep their natural width, as the width step below
                    // shows.
                    result.setSpacing(p, i, expandbreak);
                    lineSpaceBroken = 2;
                    lineSpacesCount = 0;
                }
                // Вычисляем позицию в строке
                char sym = line.charAt(i);
                // Spaces on the current visual line are counted so the leftover width can be
                // shared among them when the line is justified.
                if (sym == ' ') {
                    lineSpacesCount++;
                } else if (sym == '[') {
                    // Opening markup switches the typeface and sets bold or italic to 1. continue
                    // skips the reset at the end of the loop, so the counter is still 1 on the
                    // next visible character.
                    paint.setTypeface(boldFont);
                    bold = 1;
                    continue;
                } else if (sym == ']') {
                    paint.setTypeface(regularFont);
                    continue;
                } else if (sym == '{') {
                    paint.setTypeface(italicFont);
                    italic = 1;
                    continue;
                } else if (sym == '}') {
                    paint.setTypeface(regularFont);
                    continue;
                }
                // Переходим на новую строку в месте переноса
                if (hyphenBreak == i) {
                    // A break chosen inside a word takes effect at its split point. The flag true
                    // means a hyphen is drawn, and the next line's spacing entry will be keyed at
                    // i. The key is i - bold - italic because the drawing loop checks for breaks
                    // only after a visible character; right after '[', the key must name the
                    // bracket so that the character before it ends the line.
                    currentLine += options.fc_text_spacing * paint.getTextSize();
                    result.addHyphen(p, i - bold - italic, true);
                    lineSpaceBroken = i;
                    lineSpacesCount = 0;
                    hyphenBreak = -1;
                    lineWidth = 0;
                }
                if (startWord) {
                    // At each word start, the width of the word up to the next space, or to the
                    // paragraph end, is compared with the room left on the line.
                    int nextSpaceIndex = line.indexOf(' ', i);
                    int nextSpaceIndexEffective = nextSpaceIndex > -1 ? nextSpaceIndex : line.length();
                    float nextWordWidth = Math.round(sumFloats(widths, i, nextSpaceIndexEffective));
                    // Помещается ли слово в остаток строки?
                    if (lineWidth + nextWordWidth > contentColWidth) {
                        hyphenBreak = -1;
                        // Hyphenation is tried only when at least two hyphen widths of room
                        // remain.
                        if (options.hyphenateMode > 0) {
                            // проверяем - а стоит ли вообще пытаться перенести
                            // слово, если места под часть слова недостаточно
                            float mainLineWidth = contentColWidth - lineWidth;
                            if (mainLineWidth > hypWidth * 2) {
                                // Ищем самый дальний подходящий перенос
                                String nextWord = line.substring(i, nextSpaceIndexEffective);
                                int[] hyphenTags = hyphenator.hyphenateWord(nextWord);
                                // Split offsets from the hyphenator are tried from the last one
                                // back, so the longest prefix that fits together with its hyphen
                                // wins.
                                for (int k = hyphenTags.length - 1; k >= 0; k--) {
                                    float spaceWidth = paint.measureText(nextWord.substring(0, hyphenTags[k])) + hypWidth;
                                    if (spaceWidth <= mainLineWidth) {
                                        // перенос нашелся
                                        hyphenBreak = i + hyphenTags[k];
                                        // Justifies a line that ends in a hyphenated prefix: its
                                        // spaces share room - 1 - (prefix + hyphen), on top of the
                                        // narrow width. With room 60, prefix plus hyphen 40, 4
                                        // spaces and an 8 px narrow space: (60 - 1 - 40) / 4 + 8 =
                                        // 12.75 px.
                                        if (options.fillLine) {
                                            result.setSpacing(p, lineSpaceBroken, (lineSpacesCount > 0
                                                    ? (mainLineWidth - 1 - spaceWidth) / lineSpacesCount : 0) + expandbreak);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        // переноса нет - слово целиком уходит на новую строку
                        if (hyphenBreak < 0) {
                            // When no break fits, the whole word starts a new line, flagged false
                            // so no hyphen is drawn. In 'ab [cd', a break before 'cd' stores key
                            // 3, the bracket, so the line ends after the space at index 2.
                            currentLine += paint.getTextSize() * options.fc_text_spacing;
                            result.addHyphen(p, i - bold - italic, false);
                            // lineWidth holds every space at the narrow width e, and the count
                            // includes the space just before the wrapped word, which ends the
                            // line. That leaves n - 1 gaps to stretch. Solving for a line that
                            // fills colWidth - 1 gives (colWidth - lineWidth - 1 + e) / (n - 1) +
                            // e: colWidth 590, lineWidth 540, e = 8 and 6 spaces give 57 / 5 + 8 =
                            // 19.4 px.
                            if (options.fillLine) {
                                result.setSpacing(p, lineSpaceBroken, (lineSpacesCount > 1
                                        ? (contentColWidth - lineWidth - 1 + expandbreak) / (lineSpacesCount - 1.0f) : 0) + expandbreak);
                            }
                            // The new visual line's spacing entry is keyed at the wrapped word's
                            // first character.
                            lineSpaceBroken = i;
                            lineSpacesCount = 0;
                            lineWidth = 0;
                        }
                    } else {
                        // A word that fits cancels any break planned earlier.
                        hyphenBreak = -1;
                    }
                    startWord = false;
                }
                // Если место на странице кончилось, переводим её
                if (Math.abs(lineWidth) < EPS_NEWLINE &&
                        (currentLine + step) % height < step)
                    currentLine += height - (currentLine % height);
                // These checks run at the start of each visual line. A line that would cross a
                // page end is pushed to the next page, as for the title, and a page start is
                // recorded when currentLine is within EPS_PAGINATOR of a multiple of height.
                if (Math.abs(lineWidth) < EPS_NEWLINE &&
                        Math.abs(currentLine - height) % height < EPS_PAGINATOR) {
                    // On a spread that opens with the title, the title spans all columns, so every
                    // later column of that spread loses titleHeight of room. Adding it to
                    // currentLine ends such a column that much sooner.
                    if (result.positions.size() % currentColumnCount > 0 && result.positions
                            .get(result.positions.size() - result.positions.size() % currentColumnCount)
                            .getLineNumber() < 0)
                        currentLine += titleHeight % height;
                    // Position(chapter, paragraph, character) marks where this page starts.
                    result.positions.add(new Position(chapter, p, i));
                }
                // The target page is the one whose start was recorded last when the target
                // character is reached.
                if (goToPosition != null && goToPosition.checkPosition(chapter, p, i))
                    result.targetPage = result.positions.size() - 1;
                // In fill mode, spaces from index 2 on count at the narrow width; the drawing code
                // later widens them using the spacing entry.
                if (options.fillLine && i >= 2 && sym == ' ')
                    lineWidth += expandbreak;
                else
                    lineWidth += widths[i];
                // A space makes the next character start a word. After a visible character, the
                // bold and italic counters drop back to 0.
                if (sym == ' ') startWord = true;
                bold = italic = 0;
            }
            // -- Если была задана подстройка пробелов, пересчитываем последнюю строку
            if (options.fillLine && lineSpaceBroken > -1) {
                // The paragraph's last line is widened only up to a natural space, because
                // maxSpace undoes the shrink. With e = 8 the cap is 10, so 200 px left over 4
                // spaces gives min(10, 8 + 50) = 10.
                float maxSpace = expandbreak / COEF_SPACE_SHRINK;
                if (lineSpacesCount > 0)
                    extraSpace = (contentColWidth - lineWidth) / lineSpacesCount;
                result.setSpacing(p, lineSpaceBroken, Math.min(maxSpace, expandbreak + extraSpace));
            }
            // The paragraph gap comes after the paragraph's last line.
            currentLine += step;
        }
        // totalPages is padded to a whole number of spreads with empty pages that start at the end
        // of the last paragraph, where drawing finds nothing left. Padding needs the chapter to
        // have at least one paragraph.
        result.totalPages = result.positions.size();
        if (cancelListener.isCancelled()) return result;
        // Дополняем total до полного числа колонок
        while (result.totalPages % currentColumnCount > 0) {
            ++result.totalPages;
            String line = bookText[chapter].get(bookText[chapter].size() - 1);
            result.positions.add(new Position(chapter, bookText[chapter].size() - 1, line.length()));
        }
        // Выравниваем целевую страницу по первой колонке
        if (result.targetPage % currentColumnCount > 0) result.targetPage--;
        // targetPage moves back one when it is not on a first column: with 2 columns, target 5
        // becomes 4, the left column of its spread.
        return result;
    }

    /**
     * Возвращает список позиций для страниц оглавления
     *
     * @param goToPosition целевая позиция
     * @param buttonSet    список, заполняемый кнопками пунктов оглавления
     * @return список расположений оглавления на страницах
     */
    private CalculationResult calculateContents(Position goToPosition, List<ContentButton> buttonSet) {
        // Lays out the contents screen: the book title as a header across the full width, then one
        // entry per chapter, each kept whole on one page, split into column pages of the height
        // left under the header. Buttons for hit-testing are built along the way. It also sets
        // conHeaderOffset and conFooterOffset, which the touch listener and paintContents read.
        int height = this.getHeight();
        int width = this.getWidth();
        Paint paint = generatePaint();
        CalculationResult result = new CalculationResult();
        // The button list is cleared even when there is no book, so then no buttons remain.
        buttonSet.clear();
        // 0. Проверка наличия книги
        if (book == null) {
            return result;
        }
        // 1. Заголовок оглавления
        int conCurrentLineHead = 0;
        conHeaderOffset = 0;
        conFooterOffset = 0;
        paint.setTextSize(options.fc_text_size);
        paint.setTypeface(Typeface.DEFAULT);
        String chapterTitle = book.getTitle();
        // Header lines wrap at the full width, COEF_SIZE_CONTENTS_HEADER × size apart, and the
        // header ends with COEF_SPACING_CONTENTS_HEADER × font spacing. The total becomes
        // conHeaderOffset and is taken off the page height.
        if (chapterTitle.trim().length() > 0) {
            float stepLarge = paint.getFontSpacing() * COEF_SPACING_CONTENTS_HEADER;
            float step = paint.getTextSize() * COEF_SIZE_CONTENTS_HEADER;
            float spacebreak = paint.measureText(" ");
            int currentPos = 0;
            int i = 0;
            for (String s : chapterTitle.split(" ")) {
                float breaklen = paint.measureText(s);
                // Перевод на новую строку, если текущая очень длинная
                if (i++ > 0 && currentPos + breaklen > width) {
                    conCurrentLineHead += step;
                    currentPos = 0;
                }
                // Суммируем расстояние
                currentPos += breaklen + spacebreak;
            }
            conCurrentLineHead += stepLarge;
            conHeaderOffset += conCurrentLineHead;
            height -= conHeaderOffset;
        }
        // 2. Ширина колонки
        int contentColWidth = this.getWidth() / currentColumnCount - INTERPAGE_PADDING * (currentColumnCount - 1);
        // 3. Пункты оглавления
        paint.setTextSize(options.fc_text_size * COEF_SIZE_CONTENTS_ITEM);
        // Entry text is COEF_SIZE_CONTENTS_ITEM of the base size. Each entry line counts as the
        // text size truncated to whole pixels, and entries are separated by half that size.
        float step = paint.getFontSpacing();
        float spaceWidth = paint.getTextSize();
        float breakWidth = paint.measureText(" ");
        int entryGap = Math.round(spaceWidth * COEF_INTERSPACE_CONTENTS);
        int availableHeight = height - entryGap;
        // 3a. Количество строк каждого пункта
        int[] chapterHeights = new int[book.getChapters().size()];
        // Each entry's line count comes from wrapping its title, prefixed with two spaces, at the
        // column width; every entry has at least one line.
        for (int i = 0; i < book.getChapters().size(); i++) {
            chapterHeights[i] = 1;
            int currentPos = 0;
            int j = 0;
            for (String s : ("  " + book.getChapters().get(i).getTitle()).split(" ")) {
                float breaklen = paint.measureText(s);
                // Перевод на новую строку, если текущая очень длинная
                if (j++ > 0 && currentPos + breaklen > contentColWidth) {
                    chapterHeights[i]++;
                    currentPos = 0;
                }
                // Суммируем расстояние
                currentPos += breaklen + breakWidth;
            }
        }
        // Total height is lines × truncated size plus one gap between each pair of entries: 10
        // one-line entries at size 25.6 with gap 13 give 250 + 117 = 367.
        int totalHeight = getSizesSum(sumInts(chapterHeights), spaceWidth) + (chapterHeights.length - 1) * entryGap;
        // 3b. Если помещается на одну страницу, все проще
        if (totalHeight < availableHeight) {
            // Everything fits, so there is one page and all buttons are stacked in the first
            // column on page 0.
            result.totalPages = currentColumnCount;
            result.targetPage = 0;
            result.positions.add(new Position(-2, 0, 0));
            // Заполняем кнопки оглавления
            int sizeSum = 0;
            for (int i : chapterHeights) {
                // A button spans the entry plus a gap, from 2 px above the entry's top to one gap
                // below its bottom, across the column.
                buttonSet.add(new ContentButton(0,
                        1,
                        getWidth() / currentColumnCount - 1,
                        sizeSum + conHeaderOffset + entryGap - 2,
                        sizeSum + getSizesSum(i, spaceWidth) + entryGap + conHeaderOffset + entryGap)
                );
                sizeSum += getSizesSum(i, spaceWidth) + entryGap;
            }
        }
        // 3c. Разбивка на страницы
        else {
            // The navigation strip is added only when the entries need more than one spread, and
            // its height is then taken off each page.
            conFooterOffset += totalHeight >= currentColumnCount * availableHeight ? step * COEF_SPACING_CONTENTS_FOOTER : 0;
            int newHeight = availableHeight - conFooterOffset;
            // -- Разбиваем на колонки
            int sizeSum = 0;
            // Each entry is kept whole: if its end would wrap past a page end, it moves to the
            // next page. With page height 1000, sizeSum 950 and an entry of 80, (950 + 80) % 1000
            // = 30 < 80, so sizeSum becomes 1000. A page start is recorded when sizeSum is within
            // EPS_PAGINATOR of a multiple of the page height.
            for (int i = 0; i < chapterHeights.length; i++) {
                // -- Если пункт не помещается, переносим его на следующую страницу
                if ((sizeSum + getSizesSum(chapterHeights[i], spaceWidth) + entryGap) % newHeight < getSizesSum(chapterHeights[i], spaceWidth) + entryGap)
                    sizeSum += newHeight - (sizeSum % newHeight);
                // -- Начало новой страницы
                if (Math.abs(sizeSum - newHeight) % newHeight < EPS_PAGINATOR) {
                    result.positions.add(new Position(-2, i, 0));
                }
                if (goToPosition != null && goToPosition.checkPosition(-2, i, 0))
                    result.targetPage = result.positions.size() - 1;
                // The button's page is the first column of the spread holding the entry, which is
                // what conPage holds. Its x range is the entry's column, and its y range is
                // measured from the top of the page.
                buttonSet.add(new ContentButton(
                        result.positions.size() - 1 - (result.positions.size() - 1) % currentColumnCount,
                        getWidth() / currentColumnCount * ((result.positions.size() - 1) % currentColumnCount) + 1,
                        getWidth() / currentColumnCount * ((result.positions.size() - 1) % currentColumnCount + 1) - 1,
                        (sizeSum % newHeight) + conHeaderOffset + entryGap - 2,
                        (sizeSum % newHeight) + getSizesSum(chapterHeights[i], spaceWidth) + entryGap + conHeaderOffset + entryGap)
                );
                sizeSum += getSizesSum(chapterHeights[i], spaceWidth) + entryGap;
            }
        }
        // Pages are padded to whole spreads with positions past the last entry, which
        // paintContents skips.
        result.totalPages = result.positions.size();
        // Дополняем total до полного числа колонок
        while (result.totalPages % currentColumnCount > 0) {
            ++result.totalPages;
            result.positions.add(new Position(-2, chapterHeights.length, 0));
        }
        // Выравниваем целевую страницу по первой колонке
        if (result.targetPage % currentColumnCount > 0) result.targetPage--;
        // As in calculate, a target on a second column moves back one: page 3 with 2 columns
        // becomes 2.
        return result;
    }

    /**
     * Builds word buttons for one drawn line of the chapter title, starting at x = totalWidth, the
     * line's centred left edge. The buttons get paragraph -1 and character 0, and span from line
     * to line + step. Markup characters are skipped and take no width.
     */
    private void calculateTitleLinks(List<WordButton> buttonList, String chapterTitle, int totalWidth, int line, float step) {
        StringBuilder word = new StringBuilder();
        int xStart = 0;
        int yStart = 0;
        int xCurrent = totalWidth;
        int yProgress = line;
        boolean word2break = true;
        float[] widths = new float[chapterTitle.length()];
        // Uses the shared paint as the caller left it, at title size.
        paint.getTextWidths(chapterTitle, widths);
        for (int p = 0; p < chapterTitle.length(); p++) {
            char sym = chapterTitle.charAt(p);
            switch (sym) {
                case '[':
                case ']':
                case '{':
                case '}':
                    continue;
            }
            if (word2break && DELIMITERS.indexOf(sym) == -1) {
                // A button starts 3 px left of its word and, once a delimiter closes the word,
                // ends 2 px past it, which widens the target.
                xStart = xCurrent > 0 ? xCurrent - 3 : 0;
                yStart = Math.round(yProgress + step);
                word2break = false;
                word.setLength(0);
                yProgress = line;
            } else if (!word2break && DELIMITERS.indexOf(sym) > -1) {
                buttonList.add(new WordButton(word.toString(), -1, 0, xStart, xCurrent + 2, yProgress, yStart));
                word2break = true;
            }
            if (!word2break) word.append(sym);
            xCurrent += widths[p];
        }
        if (!word2break)
            buttonList.add(new WordButton(word.toString(), -1, 0, xStart, xCurrent + 2, yProgress, yStart));
    }

    /**
     * Возвращает события для слов на текущей странице
     */
    private void calculateWordButtons(List<WordButton> buttonSet, SparseArray<SparseBooleanArray> hyphens, SparseArray<SparseArray<Float>> spacings) {
        // Builds a hit rectangle for each word on the current spread by replaying the geometry of
        // paintChapterText: the same positions, title wrapping, column offsets, break flags and
        // justified space widths. Any change to how text is drawn needs the same change here, or
        // the rectangles will no longer sit over their words.
        float width = this.getWidth();
        paint.setTypeface(regularFont);
        buttonSet.clear();
        // Nothing is built outside chapter text, for example on the title page.
        if (chapter < 0 || chapter > book.getChapters().size() - 1) return;
        StringBuilder word = new StringBuilder();
        int titleHeight = 0;
        String chapterTitle = book.getChapters().get(chapter).getTitle();
        // The title part runs only when this page starts inside the title. It covers the title
        // words from this page's start up to the next page's start when that is also in the title.
        if (chapterTitle != null && chapterTitle.trim().length() > 0 && currentPositions.get(page).getLineNumber() == -1) {
            paint.setTextSize(options.fc_text_size * COEF_SIZE_CHAPTER);
            float step = paint.getTextSize() * COEF_SPACING;
            float spacebreak = paint.measureText(" ");
            StringBuilder chapterTitleBuilder = new StringBuilder();
            String[] words = chapterTitle.split(" ");
            int firstWord = currentPositions.get(page).getCharIndex();
            int lastWord = page < currentPositions.size() - 1 && currentPositions.get(page + 1).getLineNumber() == -1
                    ? currentPositions.get(page + 1).getCharIndex() : words.length;
            float currentPos = 0;
            int currentLine = 0;
            for (int i = firstWord; i < lastWord; i++) {
                String s = words[i];
                float breaklen = paint.measureText(s);
                // Перевод на новую строку, если текущая очень длинная
                if (chapterTitleBuilder.length() > 0 && currentPos + breaklen > width) {
                    // A title line is centred on its width without the trailing space, at (width -
                    // currentPos + spacebreak) / 2. With width 1000, 600 px measured and a 20 px
                    // space, the 580 px line starts at 210.
                    calculateTitleLinks(buttonSet, chapterTitleBuilder.toString().trim(), Math.round((width - currentPos + spacebreak) / 2), currentLine, step);
                    chapterTitleBuilder.setLength(0);
                    currentLine += options.fc_text_spacing * paint.getTextSize();
                    currentPos = 0;
                }
                // Суммируем расстояние
                chapterTitleBuilder.append(s);
                chapterTitleBuilder.append(' ');
                currentPos += breaklen + spacebreak;
            }
            if (chapterTitleBuilder.length() > 0)
                calculateTitleLinks(buttonSet, chapterTitleBuilder.toString().trim(), Math.round((width - currentPos + spacebreak) / 2), currentLine, step);
            // The text columns start below the title's last line.
            titleHeight = (int) (currentLine + step);
        }
        int contentColWidth = this.getWidth() / currentColumnCount - INTERPAGE_PADDING * (currentColumnCount - 1);
        for (int column = 0; column < currentColumnCount; column++) {
            // Each column's left edge is width / columns × column, plus INTERPAGE_PADDING after
            // the first column; with 1200 px and 2 columns, column 1 starts at 610.
            int currentLineWidth = getWidth() / currentColumnCount * (column % currentColumnCount) + (column % currentColumnCount > 0 ? INTERPAGE_PADDING : 0);
            List<String> currentChapter = bookText[chapter];
            // Paragraphs are visited from this column's start to the next page's start, including
            // the latter, because the next page can begin mid-paragraph. A title start counts as
            // paragraph 0, and the last column runs to the chapter end.
            int begLine = currentPositions.get(page + column).getLineNumber() > -1 ? currentPositions.get(page + column).getLineNumber() : 0;
            int endLine = page + column < currentPositions.size() - 1 && currentPositions.get(page + column + 1).getLineNumber() > -1
                    ? currentPositions.get(page + column + 1).getLineNumber() + 1 : currentChapter.size();
            int currentLine = titleHeight;
            for (int p = begLine; p < endLine; p++) {
                paint.setTextSize(options.fc_text_size);
                SparseBooleanArray lineHyphens = hyphens.get(p);
                SparseArray<Float> lineSpacings = spacings.get(p);
                String line = currentChapter.get(p);
                float step = paint.getTextSize() * COEF_SPACING;
                float spacebreak = paint.measureText(" ");
                float[] widths = new float[line.length()];
                paint.getTextWidths(line, widths);
                // Characters are limited to this page: from its start character in its first
                // paragraph to the next page's start in its last.
                int start = currentPositions.get(page + column).getLineNumber() == p ? currentPositions.get(page + column).getCharIndex() : 0;
                int end = page + column < currentPositions.size() - 1 && currentPositions.get(page + column + 1).getLineNumber() == p ? currentPositions.get(page + column + 1).getCharIndex() : line.length();
                boolean word2break;
                int wordIndex;
                float xStart, yStart, yEnd;
                // A page that starts mid-paragraph may start mid-word after a hyphen break. The
                // word is completed backwards to the last delimiter, so its button carries the
                // whole word and its first index.
                if (start > 0) {
                    // Страница начинается с середины слова - восстанавливаем его начало
                    word2break = false;
                    xStart = currentLineWidth;
                    yStart = currentLine;
                    yEnd = Math.round(yStart + step);
                    word.setLength(0);
                    wordIndex = start;
                    while (wordIndex > 0 && DELIMITERS.indexOf(line.charAt(wordIndex - 1)) == -1) {
                        word.insert(0, line.charAt(wordIndex - 1));
                        wordIndex--;
                    }
                } else {
                    word2break = true;
                    xStart = 0;
                    yStart = 0;
                    yEnd = 0;
                    wordIndex = 0;
                }
                int currentLineRun = 0;
                for (int i1 = start; i1 < end; i1++) {
                    if (i1 >= line.length()) continue;
                    // A spacing entry at a character sets the space width from that visual line
                    // on; entries are keyed by each line's first character.
                    if (options.fillLine && lineSpacings != null && lineSpacings.indexOfKey(i1) > -1)
                        spacebreak = lineSpacings.get(i1);
                    char sym = line.charAt(i1);
                    switch (sym) {
                        case '[':
                        case ']':
                        case '{':
                        case '}':
                            continue;
                    }
                    float breaklen = widths[i1];
                    float wordLeft = xStart;
                    float wordTop = yStart;
                    float wordBottom = yEnd;
                    // A non-delimiter after a delimiter starts a word. wordLeft, wordTop and
                    // wordBottom hold the start of its rectangle, which is copied to xStart,
                    // yStart and yEnd below unless a line break comes first.
                    if (word2break && DELIMITERS.indexOf(sym) == -1) {
                        wordLeft = (currentLineRun > 0 ? currentLineRun - 3 : 0) + currentLineWidth;
                        wordTop = currentLine;
                        wordBottom = Math.round(wordTop + step);
                        word.setLength(0);
                        wordIndex = i1;
                        word2break = false;
                    } else if (!word2break && DELIMITERS.indexOf(sym) > -1) {
                        // A delimiter ends the word. Right after a break, currentLineRun is 0, so
                        // the right edge falls back to the full column width.
                        float xEnd = (currentLineRun > 0 ? currentLineRun + 2 : contentColWidth) + currentLineWidth;
                        buttonSet.add(new WordButton(word.toString(), p, wordIndex, xStart, xEnd, yStart, yEnd));
                        word2break = true;
                    }
                    if (!word2break) word.append(sym);
                    if (options.fillLine && sym == ' ') currentLineRun += spacebreak;
                    else currentLineRun += breaklen;
                    // A break flag keyed at i1 + 1 ends the visual line after this character.
                    if (lineHyphens != null && lineHyphens.indexOfKey(i1 + 1) > -1) {
                        if (lineHyphens.get(i1 + 1)) {
                            // Слово разорвано переносом: кнопка для первой части содержит слово целиком
                            float xEnd = (currentLineRun > 0 ? currentLineRun + 2 : contentColWidth) + currentLineWidth;
                            // The first half of a hyphenated word gets a button for the whole
                            // word, read ahead up to the next delimiter or the paragraph's end.
                            StringBuilder closingWord = new StringBuilder(word);
                            // The builder keeps the first part and goes on collecting the second,
                            // so both halves of a hyphenated word select the same whole word and
                            // first index.
                            int i2 = i1 + 1;
                            while (i2 < line.length() && DELIMITERS.indexOf(line.charAt(i2)) == -1) {
                                closingWord.append(line.charAt(i2));
                                i2++;
                            }
                            buttonSet.add(new WordButton(closingWord.toString(), p, wordIndex, wordLeft, xEnd, wordTop, wordBottom));
                            // The second part of the word starts at the column's left edge on the
                            // new line.
                            xStart = currentLineWidth;
                        } else {
                            xStart = wordLeft;
                        }
                        currentLine += options.fc_text_spacing * paint.getTextSize();
                        yStart = currentLine;
                        yEnd = Math.round(yStart + step);
                        currentLineRun = 0;
                    } else {
                        xStart = wordLeft;
                        yStart = wordTop;
                        yEnd = wordBottom;
                    }
                }
                // A word still open at the end of the range gets its button here.
                if (!word2break) {
                    float xEnd = (currentLineRun > 0 ? currentLineRun + 2 : contentColWidth) + currentLineWidth;
                    buttonSet.add(new WordButton(word.toString(), p, wordIndex, xStart, xEnd, yStart, yEnd));
                }
                currentLine += step;
            }
        }
    }

    /**
     * Sums array[startIndex] up to but not including array[endIndex]; an empty range gives 0.
     */
    private float sumFloats(float[] array, int startIndex, int endIndex) {
        float result = 0;
        for (int i = startIndex; i < endIndex; i++) result += array[i];
        return result;
    }

    private int sumInts(int[] array) {
        int result = 0;
        for (int i : array) result += i;
        return result;
    }

    /**
     * Draws one title line a character at a time so that, in word modes, word characters can be
     * underlined in the mode's colour while delimiters are drawn plain. Markup characters are
     * skipped and take no width.
     */
    private void paintChapterTitleLine(Canvas canvas, String line, int x, int y) {
        float[] widths = new float[line.length()];
        paint.getTextWidths(line, widths);
        int currentLineRun = 0;
        for (int i = 0; i < line.length(); i++) {
            char sym = line.charAt(i);
            switch (sym) {
                case '[':
                case ']':
                case '{':
                case '}':
                    continue;
            }
            if (dictionaryEnabled) {
                if (DELIMITERS.indexOf(sym) == -1) {
                    paint.setColor(options.fc_text_color_dict);
                    paint.setUnderlineText(true);
                } else {
                    paint.setColor(options.fc_text_color_cinnabar);
                    paint.setUnderlineText(false);
                }
            } else if (errorsEnabled) {
                if (DELIMITERS.indexOf(sym) == -1) {
                    paint.setColor(options.fc_text_color_error);
                    paint.setUnderlineText(true);
                } else {
                    paint.setColor(options.fc_text_color_cinnabar);
                    paint.setUnderlineText(false);
                }
            }
            canvas.drawText(String.valueOf(sym), x + currentLineRun, y, paint);
            currentLineRun += widths[i];
        }
    }

    /**
     * Draws the current spread of a chapter: the title across the top when the page starts inside
     * it, then each column's text with its break flags and justified spaces, then the frame of a
     * pressed word. It only reads currentPositions, currentHyphens and currentSpacings and never
     * lays the text out again.
     */
    private void paintChapterText(Canvas canvas, int chapter, int offsetY) {
        float width = this.getWidth();
        int height = this.getHeight();
        int currentLine = offsetY;
        float currentLineWidth;
        // Отрисовка
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(regularFont);
        String chapterTitle = book.getChapters().get(chapter).getTitle();
        // Title wrapping repeats calculateWordButtons, so title words line up with their buttons;
        // each baseline sits one text size below its line's top.
        if (chapterTitle != null && chapterTitle.trim().length() > 0 && currentPositions.get(page).getLineNumber() == -1) {
            paint.setTextSize(options.fc_text_size * COEF_SIZE_CHAPTER);
            float textSize = paint.getTextSize();
            float step = textSize * COEF_SPACING;
            float spacebreak = paint.measureText(" ");
            paint.setTypeface(boldFont);
            StringBuilder chapterTitleBuilder = new StringBuilder();
            String[] words = chapterTitle.split(" ");
            int firstWord = currentPositions.get(page).getCharIndex();
            int lastWord = page < currentPositions.size() - 1 && currentPositions.get(page + 1).getLineNumber() == -1
                    ? currentPositions.get(page + 1).getCharIndex() : words.length;
            int currentPos = 0;
            for (int i = firstWord; i < lastWord; i++) {
                String s = words[i];
                float breaklen = paint.measureText(s);
                // Перевод на новую строку, если текущая очень длинная
                if (chapterTitleBuilder.length() > 0 && currentPos + breaklen > width) {
                    paintChapterTitleLine(canvas, chapterTitleBuilder.toString().trim(), Math.round((width - currentPos + spacebreak) / 2), Math.round(currentLine + textSize));
                    chapterTitleBuilder.setLength(0);
                    currentLine += options.fc_text_spacing * textSize;
                    currentPos = 0;
                }
                // Суммируем расстояние
                chapterTitleBuilder.append(s);
                chapterTitleBuilder.append(' ');
                currentPos += breaklen + spacebreak;
            }
            if (chapterTitleBuilder.length() > 0) {
                paintChapterTitleLine(canvas, chapterTitleBuilder.toString().trim(), Math.round((width - currentPos + spacebreak) / 2), Math.round(currentLine + textSize));
            }
            currentLine += step;
            // When the next page still starts inside the title, this page holds only title lines,
            // so nothing else is drawn.
            if (lastWord < words.length)
                return;
        }
        // Полосы колонок
        paint.setColor(options.fc_other_color_service);
        paint.setTypeface(regularFont);
        // Column separators run from just above the first text line down to the status line.
        for (int cc = 0; cc < currentColumnCount - 1; cc++) {
            float xline = getWidth() * (cc + 1) / currentColumnCount;
            canvas.drawLine(xline, currentLine - 1, xline, height - STATUS_HEIGHT, paint);
        }
        currentLineWidth = getWidth() / currentColumnCount;
        // Текст
        for (int column = 0; column < currentColumnCount; column++) {
            // Each column is drawn from its own position to the next one, walked exactly as
            // calculateWordButtons walks them.
            currentLineWidth = getWidth() / currentColumnCount * (column % currentColumnCount) + (column % currentColumnCount > 0 ? INTERPAGE_PADDING : 0);
            List<String> currentChapter = bookText[chapter];
            int begLine = currentPositions.get(page + column).getLineNumber() > -1 ? currentPositions.get(page + column).getLineNumber() : 0;
            int endLine = page + column < currentPositions.size() - 1 && currentPositions.get(page + column + 1).getLineNumber() > -1
                    ? currentPositions.get(page + column + 1).getLineNumber() + 1 : currentChapter.size();
            int lineY = currentLine;
            for (int p = begLine; p < endLine; p++) {
                paint.setTextSize(options.fc_text_size);
                paint.setColor(options.fc_text_color());
                paint.setTypeface(regularFont);
                String line = currentChapter.get(p);
                SparseBooleanArray lineHyphens = currentHyphens.get(p);
                SparseArray<Float> lineSpacings = currentSpacings.get(p);
                float textSize = paint.getTextSize();
                float step = textSize * COEF_SPACING;
                float spacebreak = paint.measureText(" ");
                float[] widths = new float[line.length()];
                paint.getTextWidths(line, widths);
                paint.setUnderlineText(false);
                float currentLineRun = 0;
                // A page that starts inside a [bold] or {italic} span gets that typeface back. In
                // 'a [bold text] c', starting at 't', the last '[' comes after the last ']', so
                // bold is set.
                int start = currentPositions.get(page + column).getLineNumber() == p ? currentPositions.get(page + column).getCharIndex() : 0;
                // если начинаем отрисовывать с середины курсива или полужирного
                if (start > 0 && start < line.length())
                    if (line.substring(0, start).lastIndexOf('[') > line.substring(0, start).lastIndexOf(']'))
                        paint.setTypeface(boldFont);
                if (start > 0 && start < line.length())
                    if (line.substring(0, start).lastIndexOf('{') > line.substring(0, start).lastIndexOf('}'))
                        paint.setTypeface(italicFont);
                int end = page + column < currentPositions.size() - 1 && currentPositions.get(page + column + 1).getLineNumber() == p ? currentPositions.get(page + column + 1).getCharIndex() : line.length();
                for (int i = start; i < end; i++) {
                    if (i >= line.length()) continue;
                    if (options.fillLine && lineSpacings != null && lineSpacings.indexOfKey(i) > -1)
                        spacebreak = lineSpacings.get(i);
                    char sym = line.charAt(i);
                    // Markup characters are not drawn. They switch the typeface, and the closing
                    // ones also restore the text colour.
                    switch (sym) {
                        case '[':
                            paint.setTypeface(boldFont);
                            continue;
                        case ']':
                            paint.setColor(options.fc_text_color());
                            paint.setTypeface(regularFont);
                            continue;
                        case '{':
                            paint.setTypeface(italicFont);
                            continue;
                        case '}':
                            paint.setColor(options.fc_text_color());
                            paint.setTypeface(regularFont);
                            continue;
                    }
                    // In word modes, word characters are underlined in the mode's colour and
                    // delimiters are drawn plain, so each word that can be tapped stands out.
                    if (dictionaryEnabled) {
                        if (DELIMITERS.indexOf(sym) == -1) {
                            paint.setColor(options.fc_text_color_dict);
                            paint.setUnderlineText(true);
                        } else {
                            paint.setColor(options.fc_text_color());
                            paint.setUnderlineText(false);
                        }
                    } else if (errorsEnabled) {
                        if (DELIMITERS.indexOf(sym) == -1) {
                            paint.setColor(options.fc_text_color_error);
                            paint.setUnderlineText(true);
                        } else {
                            paint.setColor(options.fc_text_color());
                            paint.setUnderlineText(false);
                        }
                    }
                    float breaklen = widths[i];
                    float baseline = lineY + textSize;
                    canvas.drawText(String.valueOf(sym), currentLineWidth + currentLineRun, baseline, paint);
                    // A justified space advances by the line's spacing entry instead of its own
                    // width.
                    if (options.fillLine && sym == ' ') currentLineRun += spacebreak;
                    else currentLineRun += breaklen;
                    // A flag keyed at i + 1 ends the visual line after this character, and a true
                    // flag adds a hyphen right after it.
                    if (lineHyphens != null && lineHyphens.indexOfKey(i + 1) > -1) {
                        if (lineHyphens.get(i + 1))
                            canvas.drawText(HYPHENATOR, currentLineWidth + currentLineRun, baseline, paint);
                        // -- Переводим на новую строку
                        lineY += options.fc_text_spacing * textSize;
                        currentLineRun = 0;
                    }
                }
                // The paragraph gap comes after the paragraph's last line.
                lineY += step;
            }
            paint.setUnderlineText(false);
        }
        // Рамка в случае нажатия на слово со страницы
        paint.setStyle(Paint.Style.STROKE);
        // The pressed word's frame uses the same rectangle that hit-testing checked.
        paint.setColor(options.fc_text_color_selected);
        paint.setStrokeWidth(2);
        if (wordButtonPressed > -1 && wordButtonPressed < wordButtons.size())
            canvas.drawRoundRect(wordButtons.get(wordButtonPressed).getRectangle(), 2, 2, paint);
        paint.setStrokeWidth(0);
    }

    /**
     * Draws the title page: the upper-cased title wrapped at full width and centred, placed two
     * fifths of the way down the free space, with the author one line below it.
     */
    private void paintBookTitle(Canvas canvas, Book book) {
        int contentLineHeight = this.getHeight() - STATUS_HEIGHT;
        int contentColWidth = this.getWidth();
        paint.setTextSize(options.fc_text_size * COEF_SIZE_BOOK_TITLE);
        paint.setTypeface(headerFont);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(options.fc_text_color_cinnabar);
        float step = paint.getFontSpacing();
        float spacebreak = paint.measureText(" ");
        // 1. Формируем список строк для отрисовки
        StringBuilder paragraph = new StringBuilder();
        List<String> paragraphs = new ArrayList<>();
        int currentPos = 0;
        int currentLine = 0;
        for (String s : book.getTitle().toUpperCase().split(" ")) {
            float breaklen = paint.measureText(s);
            // Выкидываем накопленную строку, если наступил перевод на новую
            if (paragraph.length() > 0 && currentPos + breaklen > contentColWidth) {
                // A word that would overflow flushes the line built so far; a single word wider
                // than the view still gets a line of its own.
                paragraphs.add(paragraph.toString().trim());
                paragraph.setLength(0);
                currentPos = 0;
                currentLine += step;
            }
            // Продолжаем заполнять строку
            paragraph.append(s);
            paragraph.append(' ');
            currentPos += breaklen + spacebreak;
        }
        // 2. Выводим то, что осталось
        if (paragraph.length() > 0) {
            paragraphs.add(paragraph.toString().trim());
            currentLine += step;
        }
        // 2a. Высчитываем смещение по вертикали
        int offset = (contentLineHeight - currentLine - (int) step) * 2 / 5;
        // 3. Отображаем список
        for (String s : paragraphs) {
            // With 1000 px of height, 2 lines and step 80, offset = (1000 - 160 - 80) × 2 / 5 =
            // 304. The baselines are then 384 and 464, and the author's is 544.
            canvas.drawText(s, Math.round((contentColWidth - paint.measureText(s)) / 2), offset + step, paint);
            offset += step;
        }
        // 4. Наконец, выводим авторство
        paint.setTextSize(options.fc_text_size * COEF_SIZE_BOOK_AUTHOR);
        paint.setTypeface(regularFont);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(options.fc_text_color());
        canvas.drawText(book.getAuthor(), Math.round((contentColWidth - paint.measureText(book.getAuthor())) / 2), offset + step, paint);
    }

    /**
     * Отрисовка статусной строки
     */
    private void paintStatusBar(Canvas canvas) {
        // Draws the status line at the bottom: the clock on the right, the page counter on the
        // left, and a progress bar with chapter ticks between them. Until the background totals
        // are ready, only the clock and the wait word show.
        int totalHeight = this.getHeight();
        int width = this.getWidth();
        paint.setColor(options.fc_other_color_service);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(STATUS_SIZE);
        // time holds minutes since midnight, so 845 prints as 14:05.
        String timeline = String.format("%02d:%02d", time / 60, time % 60);
        float timeLineLeft = width - paint.measureText(timeline);
        canvas.drawText(timeline, timeLineLeft, totalHeight, paint);
        if (globalSize == 0 || (bookCalculator != null && !bookCalculator.isFinished())) {
            canvas.drawText(waitWord, 0, totalHeight, paint);
            return;
        }
        // Counts spreads, not column pages, starting from 1: with 2 columns, global page 8 of 12
        // prints as 5/6.
        String pageline = String.format("%d/%d",
                (globalPage + currentColumnCount) / this.currentColumnCount, globalSize / this.currentColumnCount);
        float pageLineWidth = paint.measureText(pageline);
        canvas.drawText(pageline, 0, totalHeight, paint);
        // Anti-aliasing is off for crisp one-pixel outlines and turned back on at the end, because
        // the paint is shared.
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(STATUS_PADDING + pageLineWidth, totalHeight - STATUS_SCROLL - 1, timeLineLeft - STATUS_PADDING, totalHeight - 1, paint);
        paint.setStyle(Paint.Style.FILL);
        float barSpace = timeLineLeft - pageLineWidth;
        float barWidth = barSpace - STATUS_PADDING * 2;
        // The fill grows from 0 on the first spread to the full bar on the last. A 300 px bar at
        // page 8 of 12 with 2 columns gives 8 × 300 / 10 = 240; a book of a single spread shows a
        // full bar.
        float barFilled = globalSize == currentColumnCount ? barWidth : (globalPage * barWidth)
                / (globalSize - currentColumnCount);
        canvas.drawRect(STATUS_PADDING + pageLineWidth, totalHeight - STATUS_SCROLL - 1, STATUS_PADDING + pageLineWidth + barFilled,
                totalHeight - 1, paint);
        paint.setStyle(Paint.Style.STROKE);
        // Отметки начала глав
        for (int i = 1; i < globalIndicies.length - 1; i++) {
            // Ticks mark the starts of chapters 1 to n - 1 from globalIndicies[i], on the same
            // scale as the fill. Ticks behind the current page take the background colour so they
            // show on the filled part, and a tick past the end of the bar is skipped.
            float xline = globalSize == currentColumnCount ? barWidth :
                    ((globalIndicies[i] - currentColumnCount) * barWidth) / (globalSize - currentColumnCount);
            if (xline > barSpace - STATUS_PADDING * 2 - 0.5f) continue;
            paint.setColor(globalIndicies[i] - currentColumnCount < globalPage ? options.fc_back_color() : options.fc_other_color_service);
            canvas.drawLine(STATUS_PADDING + pageLineWidth + xline, totalHeight - STATUS_SCROLL,
                    STATUS_PADDING + pageLineWidth + xline, totalHeight - 1, paint);
        }
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Отрисовка оглавления
     *
     * @param canvas     - холст для отрисовки
     * @param fullRedraw - рисовать ли заголовок оглавления
     */
    private void paintContents(Canvas canvas, boolean fullRedraw) {
        // Draws the contents screen from contentPositions and conPage: the header when fullRedraw
        // is set, the entries in the spread's columns, separators, pressed frames and, with more
        // than one spread, the navigation strip. The page-slide snapshot passes false, which
        // leaves out the header so the entries start at the top of the bitmap.
        int contentWidth = this.getWidth();
        int totalHeight = this.getHeight();
        int contentColWidth;
        int headerOffset = 0;
        if (book == null || contentWidth == 0)
            return;
        // 1. Заголовок оглавления
        if (fullRedraw) {
            conPaint.setTextSize(options.fc_text_size);
            conPaint.setTypeface(Typeface.DEFAULT);
            String chapterTitle = book.getTitle();
            float headerSpacing = conPaint.getFontSpacing();
            float step = conPaint.getTextSize() * COEF_SIZE_CONTENTS_HEADER;
            float spacebreak = conPaint.measureText(" ");
            conPaint.setStyle(Paint.Style.FILL);
            conPaint.setTypeface(boldFont);
            // The header takes the selection colour while it is pressed.
            conPaint.setColor(conButtonPressed == -1 ? options.fc_text_color_selected : options.fc_text_color_cinnabar);
            StringBuilder chapterTitleBuilder = new StringBuilder();
            String[] words = chapterTitle.split(" ");
            int currentLine = 0;
            int currentPos = 0;
            int firstWord = conPage > 0 && conPage < contentPositions.size() ? contentPositions.get(conPage).getCharIndex() : 0;
            int lastWord = conPage < contentPositions.size() - 1 && contentPositions.get(conPage + 1).getLineNumber() == -1
                    ? contentPositions.get(conPage + 1).getCharIndex() : words.length;
            for (int i = firstWord; i < lastWord; i++) {
                String s = words[i];
                float breaklen = conPaint.measureText(s);
                // Перевод на новую строку, если текущая очень длинная
                if (chapterTitleBuilder.length() > 0 && currentPos + breaklen > contentWidth) {
                    canvas.drawText(chapterTitleBuilder.toString().trim(), Math.round((contentWidth - currentPos + spacebreak) / 2), currentLine + step + options.fc_text_size / 4.0f, conPaint);
                    chapterTitleBuilder.setLength(0);
                    currentLine += step;
                    currentPos = 0;
                }
                // Суммируем расстояние
                chapterTitleBuilder.append(s);
                chapterTitleBuilder.append(' ');
                currentPos += breaklen + spacebreak;
            }
            if (chapterTitleBuilder.length() > 0) {
                canvas.drawText(chapterTitleBuilder.toString(), Math.round((contentWidth - currentPos + spacebreak) / 2), currentLine + step + options.fc_text_size / 4.0f, conPaint);
            }
            // Entries start below the header only in a full redraw, because the snapshot bitmap is
            // itself drawn at conHeaderOffset.
            headerOffset = conHeaderOffset;
        }
        // Линия под заголовком
        conPaint.setColor(options.fc_other_color_service);
        canvas.drawLine(0, headerOffset - 1, contentWidth, headerOffset - 1, conPaint);
        // 2. Ширина колонки
        contentColWidth = getWidth() / currentColumnCount - INTERPAGE_PADDING * (currentColumnCount - 1);
        // 3. Пункты оглавления на страницах
        conPaint.setTextSize(options.fc_text_size * COEF_SIZE_CONTENTS_ITEM);
        // step and entryGap use the same formulas as calculateContents, so entries land where
        // their buttons were placed.
        float step = conPaint.getTextSize();
        int entryGap = Math.round(step * COEF_INTERSPACE_CONTENTS);
        for (int column = 0; column < currentColumnCount; column++) {
            int currentLineWidth = getWidth() / currentColumnCount * (column % currentColumnCount) + (column % currentColumnCount > 0 ? INTERPAGE_PADDING : 0);
            int begLine = contentPositions.get(conPage + column).getLineNumber() > -1 ? contentPositions.get(conPage + column).getLineNumber() : 0;
            int endLine = conPage + column < contentPositions.size() - 1 && contentPositions.get(conPage + column + 1).getLineNumber() > -1
                    ? contentPositions.get(conPage + column + 1).getLineNumber() + 1 : book.getChapters().size();
            int currentLine = headerOffset + entryGap;
            for (int p = begLine; p < endLine; p++) {
                // Padding positions point past the last entry and are skipped here.
                if (p >= book.getChapters().size()) continue;
                // Текст
                conPaint.setStyle(Paint.Style.FILL);
                // A pressed entry takes the selection colour; the current chapter is drawn bold in
                // the title colour.
                conPaint.setColor(p == conButtonPressed ? options.fc_text_color_selected
                        : p == chapter ? options.fc_text_color_cinnabar : options.fc_text_color());
                conPaint.setTypeface(p == chapter ? boldFont : regularFont);
                String line = "  " + book.getChapters().get(p).getTitle();
                float[] widths = new float[line.length()];
                conPaint.getTextWidths(line, widths);
                int start = contentPositions.get(conPage + column).getLineNumber() == p ? contentPositions.get(conPage + column).getCharIndex() : 0;
                int end = conPage + column < contentPositions.size() - 1 && contentPositions.get(conPage + column + 1).getLineNumber() == p ? contentPositions.get(conPage + column + 1).getCharIndex() : line.length();
                // Сначала высчитаем, сколько цифр в числе - под это будем раскрашивать номер перед названием главы
                int digitCount = 0;
                // Entry titles get two leading spaces, and the number at the title's start is
                // measured so it can be coloured. For '  12. Title', digitCount is 2: the colour
                // switches to the title colour at index 0 and back at index 4, so '  12' is
                // coloured and '. Title' is not. A title starting with '-' gets digitCount 0.
                if (line.charAt(2) != '-') {
                    digitCount = 1;
                    for (int i = 3; i < line.length(); i++) {
                        if ("0123456789".indexOf(line.charAt(i)) > -1) {
                            digitCount++;
                        } else {
                            break;
                        }
                    }
                }
                int currentLineRun = 0;
                boolean word2break = true;
                for (int i2 = start; i2 < end; i2++) {
                    // Перекрашивание номера (если не нажата и не жирная)
                    if (p != chapter && p != conButtonPressed) {
                        if (i2 == 0) {
                            conPaint.setColor(options.fc_text_color_cinnabar);
                        } else if (i2 == digitCount + 2) {
                            conPaint.setColor(options.fc_text_color());
                        }
                    }
                    String symbolStr = String.valueOf(line.charAt(i2));
                    float breaklen = widths[i2];
                    // At each word start, the entry wraps when the word up to the next space would
                    // pass the column width.
                    if (word2break) {
                        int nextSpaceIndex = line.indexOf(' ', i2);
                        nextSpaceIndex = nextSpaceIndex > -1 ? nextSpaceIndex : line.length();
                        if (currentLineRun + sumFloats(widths, i2, nextSpaceIndex) > contentColWidth) {
                            currentLine += step;
                            currentLineRun = 0;
                        }
                        word2break = false;
                    }
                    canvas.drawText(symbolStr, currentLineRun + currentLineWidth, currentLine + step, conPaint);
                    currentLineRun += breaklen;
                    if (line.charAt(i2) == ' ') {
                        word2break = true;
                    }
                }
                // The next entry starts one line and one gap below, truncated to whole pixels.
                currentLine = (int) (currentLine + step) + entryGap;
            }
        }
        paint.setColor(options.fc_other_color_service);
        for (int cc = 0; cc < currentColumnCount - 1; cc++) {
            float xline = getWidth() * (cc + 1) / currentColumnCount;
            canvas.drawLine(xline, conHeaderOffset, xline, getHeight() - conFooterOffset, paint);
        }
        // 4. Рамка нажатой кнопки
        conPaint.setStyle(Paint.Style.STROKE);
        conPaint.setColor(options.fc_text_color_selected);
        conPaint.setStrokeWidth(2);
        if (conButtonPressed == -1)
            canvas.drawRoundRect(new RectF(1, 1, contentColWidth - 1, conHeaderOffset - 1), 2, 2, conPaint);
        if (conButtonPressed > -1 && conButtonPressed < contentButtons.size())
            canvas.drawRoundRect(contentButtons.get(conButtonPressed).getRectangle(), 2, 2, conPaint);
        conPaint.setStrokeWidth(0);
        conPaint.setStyle(Paint.Style.FILL);
        // A single spread needs no navigation strip.
        if (conTotalPages <= currentColumnCount) return;
        // 5. Навигационная полоса
        conPaint.setColor(options.fc_other_color_service);
        conPaint.setTextSize(options.fc_text_size * COEF_SIZE_CONTENTS_ITEM);
        conPaint.setTypeface(regularFont);
        // Spreads are counted from 1, as in the status line.
        String pageline = String.format("%d/%d",
                (conPage + currentColumnCount) / currentColumnCount, conTotalPages / currentColumnCount);
        float pageLineLeft = Math.round((contentWidth - conPaint.measureText(pageline)) / 2);
        // The strip text is centred vertically by its baseline: with a 40 px strip and 20 px text,
        // the baseline sits 10.5 px above the bottom.
        canvas.drawText(pageline, pageLineLeft, totalHeight - (conFooterOffset - conPaint.getTextSize() + 1) / 2, conPaint);
        canvas.drawLine(0, totalHeight - conFooterOffset, getWidth(), totalHeight - conFooterOffset, conPaint);
        float backWidth = conPaint.measureText(backWord);
        float forwWidth = conPaint.measureText(forwWord);
        conPaint.setColor(conButtonPressed == -3 ? options.fc_text_color_selected : options.fc_text_color());
        canvas.drawText(backWord, STATUS_PADDING, totalHeight - (conFooterOffset - conPaint.getTextSize() + 1) / 2, conPaint);
        conPaint.setColor(conButtonPressed == -4 ? options.fc_text_color_selected : options.fc_text_color());
        float forwLeft = contentWidth - forwWidth;
        canvas.drawText(forwWord, forwLeft - STATUS_PADDING, totalHeight - (conFooterOffset - conPaint.getTextSize() + 1) / 2, conPaint);
        // Рамки нажатых кнопок навигации
        conPaint.setStyle(Paint.Style.STROKE);
        conPaint.setColor(options.fc_text_color_selected);
        conPaint.setStrokeWidth(2);
        if (conButtonPressed == -3)
            canvas.drawRoundRect(new RectF(1, totalHeight - conFooterOffset + 1, backWidth + STATUS_PADDING * 2 - 1, totalHeight - 1), 2, 2, conPaint);
        if (conButtonPressed == -4)
            canvas.drawRoundRect(new RectF(forwLeft - STATUS_PADDING * 2 + 1, totalHeight - conFooterOffset + 1, contentWidth - 1, totalHeight - 1), 2, 2, conPaint);
        conPaint.setStrokeWidth(0);
    }

    /**
     * Returns times × (int) spacebreak, truncating each line's height first, so 3 lines of 25.6
     * give 75, not 76.
     */
    private int getSizesSum(int times, float spacebreak) {
        int result = 0;
        for (int i = 0; i < times; i++) {
            result += (int) spacebreak;
        }
        return result;
    }

    /**
     * Отрисовка ползунка яркости
     *
     * @param canvas - canvas для отрисовки
     */
    private void paintBrightnessBar(Canvas canvas) {
        // Draws a vertical slider on the left, centred in height: a frame filled with the
        // background colour, an outlined track, and a fill that rises from the track's bottom in
        // proportion to brightness.
        int totalHeight = this.getHeight();
        int middle = totalHeight / 2;
        // 1. frame
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(options.fc_back_color());
        canvas.drawRect(BRIGHT_FRAME_MARGIN - 1, middle - BRIGHT_FRAME_HEIGHT / 2 - 1,
                BRIGHT_FRAME_MARGIN + BRIGHT_FRAME_WIDTH + 2,
                middle + BRIGHT_FRAME_HEIGHT / 2 + 2, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(options.fc_other_color_service);
        canvas.drawRect(BRIGHT_FRAME_MARGIN, middle - BRIGHT_FRAME_HEIGHT / 2,
                BRIGHT_FRAME_MARGIN + BRIGHT_FRAME_WIDTH, middle + BRIGHT_FRAME_HEIGHT / 2, paint);
        // 2. фон frame
        paint.setColor(options.fc_other_color_service);
        canvas.drawRect(BRIGHT_FRAME_MARGIN + BRIGHT_FRAME_PADDING,
                middle - BRIGHT_FRAME_HEIGHT / 2 + BRIGHT_FRAME_PADDING,
                BRIGHT_FRAME_MARGIN + BRIGHT_FRAME_PADDING + BRIGHT_FRAME_THICK,
                middle + BRIGHT_FRAME_HEIGHT / 2 - BRIGHT_FRAME_PADDING,
                paint);
        // 3. ползунок
        paint.setStyle(Paint.Style.FILL);
        // The fill height is brightness × track length: a 600 px frame with 20 px padding has a
        // 560 px track, so 0.5 fills 280 px.
        canvas.drawRect(BRIGHT_FRAME_MARGIN + BRIGHT_FRAME_PADDING,
                middle + BRIGHT_FRAME_HEIGHT / 2 - BRIGHT_FRAME_PADDING -
                        Math.round(brightness * (BRIGHT_FRAME_HEIGHT - BRIGHT_FRAME_PADDING * 2)),
                BRIGHT_FRAME_MARGIN + BRIGHT_FRAME_PADDING + BRIGHT_FRAME_THICK,
                middle + BRIGHT_FRAME_HEIGHT / 2 - BRIGHT_FRAME_PADDING, paint);
        paint.setAntiAlias(true);
    }

    // ОБРАБОТЧИКИ СОБЫТИЙ

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until a layout exists and page lies inside it. The brightness slider is
        // drawn over any mode while brightnessTimeout is nonzero: counting down after a change, or
        // -1 during a drag.
        super.onDraw(canvas);
        if (currentPositions == null || page < 0 || page > currentPositions.size() - currentColumnCount) return;
        if (contentsShowing) {
            this.paintContents(canvas, true);
            if (animation != 0 && bitmapStorage != null && options.animation) {
                // The old page's snapshot slides a fifth of the width per animation step over the
                // new page. With width 1000, step 3 puts it at -600 going forward and +600 going
                // back, and the line marks the snapshot's inner edge.
                int snapshotX = -getWidth() / 5 * animation;
                canvas.drawBitmap(bitmapStorage, snapshotX, conHeaderOffset, this.conPaint);
                conPaint.setColor(options.fc_other_color_service);
                canvas.drawLine(snapshotX < 0 ? snapshotX + getWidth() : snapshotX, conHeaderOffset,
                        snapshotX < 0 ? snapshotX + getWidth() : snapshotX, getHeight() - conFooterOffset, conPaint);
            }
        } else {
            // - Если производится масштабирование, показываем увеличенную страницу -
            if (scaleBegan) {
                // Only the page, the status line and the slide are scaled during a pinch; the
                // brightness slider is drawn after the restore.
                canvas.save();
                canvas.scale(scaleFactor, scaleFactor, canvas.getWidth() / 2, canvas.getHeight() / 2);
            }
            // - Рисуем статусную строку -
            this.paintStatusBar(canvas);
            // - Рисуем текущую страницу -
            if (chapter < 0) {
                // chapter -1 is the title page.
                this.paintBookTitle(canvas, book);
            } else {
                this.paintChapterText(canvas, chapter, 0);
            }
            if (animation != 0 && bitmapStorage != null && options.animation) {
                int snapshotX = -getWidth() / 5 * animation;
                canvas.drawBitmap(bitmapStorage, snapshotX, 0, this.paint);
                paint.setColor(options.fc_other_color_service);
                canvas.drawLine(snapshotX < 0 ? snapshotX + getWidth() : snapshotX, 0,
                        snapshotX < 0 ? snapshotX + getWidth() : snapshotX, getHeight() - STATUS_HEIGHT, paint);
            }
            // - Если производится масштабирование -
            if (scaleBegan) {
                canvas.restore();
            }
        }
        // - Рисуем ползунок яркости -
        if (brightnessTimeout != 0) this.paintBrightnessBar(canvas);
    }

    /**
     * Paints the current screen into a new bitmap for the slide shown over the next page, so
     * callers must call this before changing the page. The bitmap leaves out the status line on
     * text pages, and the header and strip on the contents screen, to match where onDraw places
     * it.
     */
    private void storeCurrentBitmap() {
        if (book == null) return;
        int snapshotHeight = contentsShowing ? getHeight() - conHeaderOffset - conFooterOffset : getHeight() - STATUS_HEIGHT;
        bitmapStorage = Bitmap.createBitmap(getWidth(), snapshotHeight, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(bitmapStorage);
        // Filling with the background makes the snapshot opaque, so it hides the new page wherever
        // it still covers it.
        tempCanvas.drawColor(options.fc_back_color());
        if (contentsShowing) {
            this.paintContents(tempCanvas, false);
        } else {
            if (chapter < 0) {
                this.paintBookTitle(tempCanvas, book);
            } else {
                this.paintChapterText(tempCanvas, chapter, 0);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The clock holds the view, so it stops when the view leaves its window.
        handler.removeCallbacks(clockTicker);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Пересчитываем позицию после смены конфигурации
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // The relayout runs 500 ms later on the UI thread and reads the orientation and
                // size current at that time.
                BookReader.this.requestPositionRelocation(null);
            }
        }, 500);
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        // Every size change, including the first layout from zero size, rebuilds the layout half a
        // second later at the current position.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                BookReader.this.requestPositionRelocation(null);
            }
        }, 500);
    }

    /**
     * Пересчитывает разбивку и переходит на указанную позицию
     */
    public void requestPositionRelocation(Position pos) {
        // Rebuilds everything for the current options, size and orientation, then shows pos. When
        // pos is null it shows the current page's position, or the title page if there is no
        // layout yet. Without options or a book it does nothing.
        if (options == null || book == null) return;
        // -- Определяем количество колонок по ориентации экрана и пересчитываем с нуля
        currentColumnCount = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                options.colLand : options.colPort;
        // Any running gesture, slide, long press, pinch preview or brightness slider is dropped.
        animation = 0;
        touch = 0;
        stopTouchThread();
        stopAnimationThread();
        brightnessTimeout = 0;
        scaleBegan = false;
        if (pos == null) {
            if (currentPositions != null && page >= 0 && page <= currentPositions.size() - 1) {
                pos = new Position(currentPositions.get(page));
            } else {
                pos = new Position(-1);
            }
        }
        this.chapter = pos.getChapterNumber();
        // The chapter of pos is laid out synchronously, and page becomes the page that holds pos.
        CalculationResult result = this.calculate(book, bookText, chapter, new Position(pos), alwaysFalseCancelListener);
        currentPositions = result.positions;
        currentHyphens = result.hyphens;
        currentSpacings = result.spacings;
        maxPages = result.totalPages;
        page = result.targetPage;
        // A contents screen that is showing is laid out again for the new size. The word modes are
        // turned off because their buttons belong to the old layout.
        if (contentsShowing)
            switchContents(true);
        switchDictionary(false);
        switchErrors(false);
        // The slider geometry follows the view. The frame height is the shorter side minus both
        // margins, and one brightness step is BRIGHT_VALUE_STEP of the track: a 600 px frame with
        // 20 px padding gives round(560 × 0.086) = 48 px of travel per step.
        BRIGHT_FRAME_HEIGHT = Math.min(this.getWidth(), this.getHeight()) - BRIGHT_FRAME_MARGIN * 2;
        BRIGHT_FRAME_WIDTH = BRIGHT_FRAME_PADDING * 2 + BRIGHT_FRAME_THICK;
        BRIGHT_FLING_STEP = Math.round((BRIGHT_FRAME_HEIGHT - BRIGHT_FRAME_PADDING * 2) * BRIGHT_VALUE_STEP);
        // The totals task restarts on every relayout, and the status line shows the wait word
        // until it finishes.
        if (bookCalculator != null) bookCalculator.cancel(true);
        bookCalculator = new BookCalculatorTask(this);
        bookCalculator.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        invalidate();
    }

    /**
     * Запускает поток долгого нажатия
     */
    private void startTouchThread() {
        // The previous thread is only flagged to stop and ends after its current sleep.
        stopTouchThread();
        ltThread = new LongTouchThread();
        ltThread.start();
    }

    /**
     * Останавливает поток долгого нажатия
     */
    private void stopTouchThread() {
        // Only a flag is set; the thread also ends by itself once touch becomes 0.
        if (ltThread != null && ltThread.isRunning()) ltThread.shutdown();
    }

    /**
     * Запускает анимацию
     */
    private void startAnimationThread() {
        stopAnimationThread();
        anThread = new AnimationThread();
        anThread.start();
    }

    /**
     * Остановка анимации
     */
    private void stopAnimationThread() {
        if (anThread != null && anThread.isRunning()) anThread.shutdown();
    }

    /**
     * Interface definition for a callback to be invoked when a word on the page is selected.
     */
    public interface OnWordLinkClickedListener {
        /**
         * Called when a word was selected.
         *
         * @param word         Word value
         * @param chapter      Number of chapter where word selected
         * @param lineTextual  Number of line in chapter were word selected
         * @param leftmostChar Number of character in line were word begins
         */
        void onLinkClicked(String word, int chapter, int lineTextual, int leftmostChar);
    }

    /**
     * Interface definition for a callback to be invoked when text size is changed.
     */
    public interface OnTextSizeChangedListener {
        /**
         * Called when text size was changed.
         *
         * @param newTextSize New text size
         */
        void onTextSizeChanged(float newTextSize);
    }

    /**
     * Interface definition for callbacks of quick actions in reader zones.
     */
    public interface OnQuickActionsListener {

        /**
         * Checks if given action can be long clicked to get previous page.
         *
         * @param zone to get event on
         * @return true, if long click then is allowed
         */
        boolean checkPreviousPageLongAction(ReaderZone zone);

        /**
         * Checks if given action can be long clicked to get next page.
         *
         * @param zone to get event on
         * @return true, if long click then is allowed
         */
        boolean checkNextPageLongAction(ReaderZone zone);

        /**
         * Responds to action by quick action
         *
         * @param zone               Zone to get event on
         * @param longActionTriggerd Is given action is a long event from quick event
         */
        void onQuickActionTriggered(ReaderZone zone, boolean longActionTriggerd);
    }

    /**
     * Interface definition for a callback to be invoked when brightness is changed.
     */
    public interface OnBrightnessListener {
        /**
         * Called when brightness was changed.
         *
         * @param newBrighness New brightness
         */
        void onBrightnessChanged(float newBrighness);
    }

    /**
     * Interface definition for callbacks to move beyond the current book.
     */
    public interface OnTranscendCurrentBookListener {
        /**
         * Called to move to the previous book.
         */
        void onGoToPreviousBook();

        /**
         * Called to move to the next book.
         */
        void onGoToNextBook();
    }

    /**
     * Поток анимации индикатора яркости
     */
    private class BrightnessThread extends Thread {
        /**
         * There is no stop method. The thread ends when the countdown reaches 0, either through
         * its own decrements every 100 ms or because other code set brightnessTimeout to 0.
         */
        private boolean running = true;

        boolean isRunning() {
            return running;
        }

        @Override
        public void run() {
            while (running && brightnessTimeout > 0) {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                }
                if (!running || brightnessTimeout == 0) {
                    brightnessTimeout = 0;
                    break;
                }
                brightnessTimeout--;
            }
            running = false;
            // The final redraw, sent through the handler to the UI thread, removes the slider once
            // the countdown is 0.
            handler.sendMessage(handler.obtainMessage(0));
        }
    }

    /**
     * Поток анимации перелистывания
     */
    private class AnimationThread extends Thread {

        private boolean running = true;

        boolean isRunning() {
            return running;
        }

        @Override
        public void run() {
            // With animation turned off in the options, the step is cleared and no slide frame is
            // drawn.
            if (!options.animation) animation = 0;
            while (running && animation != 0) {
                try {
                    Thread.sleep(50);
                } catch (Exception ex) {
                }
                if (!running || animation == 0) break;
                // Every 50 ms the step grows away from zero and a redraw is requested; past
                // ANIM_LENGTH it returns to 0. A slide therefore shows steps 1 to 5 and ends after
                // five ticks, about 250 ms.
                if (animation > 0) animation++;
                else if (animation < 0) animation--;
                if (Math.abs(animation) > ANIM_LENGTH) animation = 0;
                handler.sendMessage(handler.obtainMessage(0));
            }
        }

        private void shutdown() {
            this.running = false;
        }
    }

    /**
     * Поток долгого нажатия
     */
    private class LongTouchThread extends Thread {

        private boolean running = true;

        boolean isRunning() {
            return running;
        }

        @Override
        public void run() {
            // The first repeat or long action comes after 500 ms.
            int delay = 500;
            while (running && touch != 0) {
                try {
                    Thread.sleep(delay);
                } catch (Exception ex) {
                }
                if (!running || touch == 0) break;
                // A plain press fires its long action once, and then the thread ends.
                if (touch == TOUCH_ACTION) {
                    // The handler marks the long action as fired on the UI thread.
                    handler.sendMessage(handler.obtainMessage(TOUCH_ACTION));
                    break;
                } else if (touch < 0) {
                    // Held page turning: each tick asks the handler for ten steps and grows
                    // |touch|, which shortens the wait to 400 ms while |touch| is under 6, 300
                    // under 12, 100 under 20, and 50 after that. The count is still there on
                    // release, where its sign sets the slide direction.
                    handler.sendMessage(handler.obtainMessage(-1));
                    touch--;
                    // Вычисляем задержку
                    delay = touch > -6 ? 400 : touch > -12 ? 300 : touch > -20 ? 100 : 50;
                } else if (touch > 0) {
                    // Same as above for next-page turning, counting upward.
                    handler.sendMessage(handler.obtainMessage(1));
                    touch++;
                    // Вычисляем задержку
                    delay = touch < 6 ? 400 : touch < 12 ? 300 : touch < 20 ? 100 : 50;
                }
            }
        }

        private void shutdown() {
            this.running = false;
        }
    }

    /**
     * Polled by calculate before each paragraph, so a background pass can stop early.
     */
    private interface BookCalculatorCancelListener {
        boolean isCancelled();
    }

    /**
     * Holds the output of one layout pass: page starts in order, totalPages padded to whole
     * spreads, and targetPage as the page holding the requested position. hyphens maps a paragraph
     * to break keys and whether a hyphen is drawn at each. spacings maps a paragraph to each
     * visual line's first character and its space width.
     */
    private class CalculationResult {
        int totalPages = 0;
        /**
         * Целевая страница (с нуля)
         */
        int targetPage = 0;
        /**
         * Позиции начала страниц
         */
        List<Position> positions = new ArrayList<>();
        /**
         * Расстановки дефисов для постраничного отображения
         */
        SparseArray<SparseBooleanArray> hyphens = new SparseArray<>();
        /**
         * Расстановки пробелов в растяжку для постраничного отображения
         */
        SparseArray<SparseArray<Float>> spacings = new SparseArray<>();

        CalculationResult() {
        }

        /**
         * SparseBooleanArray.append is tuned for increasing keys, which calculate produces within
         * each paragraph.
         */
        void addHyphen(int line, int character, boolean hyphenated) {
            if (hyphens.get(line) == null)
                hyphens.put(line, new SparseBooleanArray());
            hyphens.get(line).append(character, hyphenated);
        }

        /**
         * put replaces the old value, so a provisional width such as the narrow default at
         * character 2 is overwritten once the line's real width is known.
         */
        void setSpacing(int line, int firstChar, float value) {
            if (spacings.get(line) == null)
                spacings.put(line, new SparseArray<Float>());
            spacings.get(line).put(firstChar, value);
        }
    }

    /**
     * Lays out every chapter on a pool thread to find the global page where each chapter starts,
     * for the status line and for chapter jumps. The reader is held weakly, and its calculate
     * reads the view's current size, options and fonts. Each relayout cancels this task and starts
     * another.
     */
    private static class BookCalculatorTask extends AsyncTask<Void, Void, int[]> {

        /**
         * Read on the UI thread to tell whether globalIndicies and globalSize are current.
         */
        private boolean isFinished = false;
        private BookCalculatorCancelListener onCancelListener = new BookCalculatorCancelListener() {
            @Override
            public boolean isCancelled() {
                return BookCalculatorTask.this.isCancelled();
            }
        };

        WeakReference<BookReader> reader;

        BookCalculatorTask(BookReader reader) {
            this.reader = new WeakReference<>(reader);
        }

        boolean isFinished() {
            return isFinished;
        }

        @Override
        protected int[] doInBackground(Void... params) {
            try {
                Book book = reader.get().book;
                List<String>[] bookText = reader.get().bookText;
                // result[0] is one spread for the title page, and result[i + 1] = result[i] +
                // pages of chapter i. With 2 columns and chapters of 6, 4 and 5 pages this gives
                // [2, 8, 12, 17], so result[c] is where chapter c starts and the last entry is the
                // book's total.
                int[] result = new int[book.getChapters().size() + 1];
                result[0] = reader.get().currentColumnCount;
                for (int i = 0; !isCancelled() && i < book.getChapters().size(); i++) {
                    // onCancelListener lets calculate stop partway through a chapter once the task
                    // is cancelled.
                    CalculationResult cResult = reader.get().calculate(book, bookText, i, null, onCancelListener);
                    result[i + 1] = result[i] + cResult.totalPages;
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                    }
                }
                return result;
            } catch (NullPointerException ex) {
                return new int[0];
            }
        }

        @Override
        protected void onPostExecute(int[] total) {
            isFinished = true;
            BookReader reader = this.reader.get();
            if (reader != null) {
                reader.globalSize = total[total.length - 1];
                // globalPage is the chapter's start plus the page within it; the title page gives
                // 0.
                reader.globalPage = reader.chapter >= 0 && reader.chapter < total.length ? total[reader.chapter] + reader.page : 0;
                reader.globalIndicies = total;
                reader.invalidate();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task counts as finished but leaves globalSize at 0, so the status line
            // waits for the task that replaces it.
            isFinished = true;
        }

        @Override
        protected void onPreExecute() {
            isFinished = false;
            BookReader reader = this.reader.get();
            if (reader != null) {
                // Setting globalSize to 0 makes the status line show the wait word, and makes
                // calculateSpecificChapter use a full relocation until the totals return.
                reader.globalSize = 0;
                reader.globalPage = 0;
            }
        }
    }

    /**
     * Экранная кнопка пункта оглавления
     */
    private class ContentButton {
        // -- Члены --
        private int page = 0;
        private int top = 0;
        private int bottom = 0;
        private int left = 0;
        private int right = 0;
        // -- Конструкторы --

        ContentButton(int page, int x1, int x2, int y1, int y2) {
            this.page = page;
            this.left = x1;
            this.right = x2;
            this.top = y1;
            this.bottom = y2;
        }

        // -- Функции --
        boolean check(int page, int x, int y) {
            // The bounds are inclusive, and page must equal the first-column page of the spread
            // being shown.
            return page == this.page && x >= this.left && x <= this.right && y >= this.top && y <= this.bottom;
        }

        RectF getRectangle() {
            return new RectF(left, top, right, bottom);
        }
    }

    private class WordButton {
        /**
         * line is the paragraph, -1 for title words, and index is the word's first character in
         * it, 0 for title words; both are passed to the word listeners.
         */
        private String word;
        private int line, index;
        private float left, right, top, bottom;

        WordButton(String word, int line, int leftIndex, float left, float right, float top, float bottom) {
            this.word = word;
            this.line = line;
            this.index = leftIndex;
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }

        boolean check(float x, float y) {
            return x >= left && x <= right && y >= top && y <= bottom;
        }

        RectF getRectangle() {
            return new RectF(left, top, right, bottom);
        }

        String getWord() {
            return word;
        }

        int getLine() {
            return line;
        }

        int getIndex() {
            return index;
        }
    }
}
