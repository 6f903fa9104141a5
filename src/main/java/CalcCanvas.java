/*
 * Runs a full-screen four-function calculator on a MIDP device. The constructor loads a background
 * image: it tries a list of file-system paths, and falls back to an image bundled in the
 * application. keyPressed plays a key tone and changes the shared expression state, which paint
 * then draws right-aligned over that background. That state is the first operand, the operator
 * index, the second operand and the result. Operands stay strings until '=' parses them as double,
 * and any key other than '=' pressed while a result is shown starts a new calculation.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * operatorIndex also tracks where input goes: 0 means no operator yet, so digits go to
 * firstOperand and paint shows a blank; 1 to 4 select '*', '/', '-', '+' in operatorChars and send
 * digits to secondOperand.
 */
public final class CalcCanvas extends Canvas {
    //------------------------------------------------------------------------------
    // 背景画像のパス
    private String backImagePath = "/back.png";

    //------------------------------------------------------------------------------
    // 使用しているキーの対応コード

    // C
    private int clearKey = -8;

    // 演算子インデックスを求めるためキーコードに加える値
    private int operatorOffset = 5;

    // . (小数点)
    private int decimalKey = -5;

    // 以下描画などの設定

    // 文字列描画のアンカー (TOP | RIGHT)
    private int textAnchor = Graphics.TOP | Graphics.RIGHT;

    // Exit
    private int exitKey = -6;

    // 数字の各キー
    private int maxDigitKey = KEY_NUM9;

    // 該当する文字がない
    private int noIndex = -1;

    /**
     * KEY_NUM0 to KEY_NUM9 equal the character codes of '0' to '9', so keyPressed appends a digit
     * key as (char) keyCode with no lookup.
     */
    private int minDigitKey = KEY_NUM0;

    // =
    private int equalsKey = -7;

    //------------------------------------------------------------------------------
    // 背景画像
    private Image backImage;

    //------------------------------------------------------------------------------
    // 使用するフォント

    // 中サイズの太字システムフォント
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    // 演算子の文字
    private char[] operatorChars = {' ', '*', '/', '-', '+'};

    //------------------------------------------------------------------------------
    // 計算式の各文字列

    // 選択している演算子を表すインデックス
    private int operatorIndex;

    // 第一オペランド
    private String firstOperand = new String();

    // 第二オペランド
    private String secondOperand = new String();

    // 結果
    private String result = new String();

    // 入力可能な最大文字数 = 描画可能領域(175ドット)をフォント幅で割ったもの
    private int maxInputLength = 175 / font.charWidth('A');

    //------------------------------------------------------------------------------
    // アプリケーションのイメージ格納場所
    private String[] imagePaths = {
            "file://c:/picture/qCalc.png",
            "file://e:/picture/qCalc.png",
            "file://c:/image/qCalc.png",
            "file://e:/image/qCalc.png",
            "file://c:/images/qCalc.png",
            "file://e:/images/qCalc.png",
            "file://c:/qCalc.png",
            "file://e:/qCalc.png",
            "file://c:/picture/qCalc.gif",
            "file://e:/picture/qCalc.gif",
            "file://c:/image/qCalc.gif",
            "file://e:/image/qCalc.gif",
            "file://c:/images/qCalc.gif",
            "file://e:/images/qCalc.gif",
            "file://c:/qCalc.gif",
            "file://e:/qCalc.gif",
    };

    //******************************************************************************
    // コンストラクタ

    public CalcCanvas() {
        // 端末の画像を読み取っておく
        try {
            FileConnection fc = (FileConnection) Connector.open(imagePaths[0], Connector.READ);
            // The search stops at the first path whose file exists; if none does, openInputStream
            // below throws and the outer catch ignores it.
            for (int i = 0; i < imagePaths.length; i++) {
                if (fc.exists()) break;
                try {
                    // An unopenable path is skipped, and the old connection is closed only after
                    // the new one opened, so fc always refers to an open connection.
                    FileConnection next = (FileConnection) Connector.open(imagePaths[i], Connector.READ);
                    // Close the connection that is replaced
                    fc.close();
                    fc = next;
                } catch (Exception e) {
                }
            }
            InputStream is = null;
            try {
                // 画像の読み取り
                is = fc.openInputStream();
                // A failure here leaves backImage null, which selects the bundled image below; the
                // finally block closes the stream and the connection in either case.
                backImage = Image.createImage(is);
            } finally {
                // 終了させる
                if (is != null) {
                    is.close();
                }
                fc.close();
            }
        } catch (Exception e) {
        }
        // 読み込めていない場合は
        try {
            if (backImage == null) {
                // バンドルから読み取る
                backImage = Image.createImage(backImagePath);
            }
        } catch (Exception e) {
        }
        // フルスクリーン
        setFullScreenMode(true);

        getWidth();
        getHeight();
    }

    //******************************************************************************
    public final void paint(Graphics g) {
        // フォントを設定
        g.setFont(font);
        // 描画色の設定
        g.setColor(0x00000000);
        // 背景画像の描画
        g.drawImage(backImage, 0, 0, 0);
        // 第一オペランドを描画
        g.drawString(firstOperand, 200, 60, textAnchor);
        // 演算子を表す文字の描画
        g.drawChar(operatorChars[operatorIndex], 200, 82, textAnchor);
        // 第二オペランドを描画
        g.drawString(secondOperand, 200, 104, textAnchor);
        // 計算結果があるとき
        if (result != null && result.length() > 0) {
            // イコールを描画
            g.drawChar('=', 200, 122, textAnchor);
            // 結果を描画
            g.drawString(result, 200, 144, textAnchor);
        }
    }

    //******************************************************************************
    protected final void keyPressed(int keyCode) {
        // =の時だけ音を長く鳴らす
        if (keyCode == equalsKey) {
            // playTone takes a MIDI note, a duration in milliseconds and a volume: '=' plays note
            // 60 for 500 ms, other keys play note 20 for 100 ms; failures are ignored so key
            // handling always continues.
            try {
                // 500ミリ秒で
                Manager.playTone(60, 500, 100);
            } catch (Exception e) {
            }
        } else {
            // その他の時は
            try {
                // 100ミリ秒だけ鳴らす
                Manager.playTone(20, 100, 100);
            } catch (Exception e) {
            }
        }

        // 計算結果表示中に=以外のキーが押されたときの処理
        if (result != null && result.length() > 0 && keyCode != equalsKey) {
            // 最初からの計算とするために
            result = "";
            // This reset runs before dispatch: after "3+4=7", pressing 5 clears everything and the
            // digit branch below then starts a new firstOperand "5".
            firstOperand = "";
            secondOperand = "";
            // The next branch maps codes -1 to -4 to operatorIndex 4 to 1 by adding operatorOffset
            // (-1+5=4 is '+', -4+5=1 is '*'), only after a first operand exists; another operator
            // key simply replaces the operator.
            operatorIndex = 0;
        }
        // 演算子が押され第一オペランドが空でないとき、
        if (keyCode > decimalKey && keyCode < 0 && firstOperand.length() > 0) {
            // インデックスを設定
            operatorIndex = keyCode + operatorOffset;
        } else if ((keyCode >= minDigitKey && keyCode <= maxDigitKey) || keyCode == KEY_POUND || keyCode == decimalKey) {
            // The decimal key has a negative code, so it is rewritten to '.' for the shared append
            // below; a second point in the active operand returns early with no change.
            if (keyCode == decimalKey) {
                // 既に選択しているオペランドに"."が入っている時は処理をやめる
                if (((operatorIndex == 0) && (firstOperand.indexOf('.') != noIndex)) ||
                        (operatorIndex != 0) && (secondOperand.indexOf('.') != noIndex)) {
                    return;
                }
                // 小数点入力
                keyCode = '.';
            } else if (keyCode == KEY_POUND) {
                // #の場合は正負を入れ替え
                if (operatorIndex != 0) {
                    // The sign toggle ignores an empty operand, so a lone "-" is never entered;
                    // "12" becomes "-12" and back.
                    if (secondOperand.length() > 0) {
                        if (secondOperand.charAt(0) != '-') {
                            secondOperand = '-' + secondOperand;
                        } else {
                            secondOperand = secondOperand.substring(1);
                        }
                    }
                } else {
                    if (firstOperand.length() > 0) {
                        if (firstOperand.charAt(0) != '-') {
                            firstOperand = '-' + firstOperand;
                        } else {
                            firstOperand = firstOperand.substring(1);
                        }
                    }
                }
                repaint();
                // Returning here keeps '#' from reaching the append below. That append adds a
                // character only while the operand is shorter than maxInputLength minus
                // operatorOffset; a 10-pixel 'A' gives 175/10 = 17, so each operand holds at most
                // 12 characters.
                return;
            }
            // 演算子が選択されている場合
            if (operatorIndex != 0) {
                // 第二オペランドの長さが最大でないとき
                if (secondOperand.length() < (maxInputLength - operatorOffset)) {
                    // 追加
                    secondOperand += (char) keyCode;
                }
            } else {
                // 第一オペランドの長さが最大でないとき
                if (firstOperand.length() < (maxInputLength - operatorOffset)) {
                    // 追加
                    firstOperand += (char) keyCode;
                }
            }
        } else if (keyCode == equalsKey && firstOperand.length() > 0 && secondOperand.length() > 0) {
            // =が押され、オペランドが空でないとき処理
            double fX = 0;
            // Both operands are non-empty here, and secondOperand only gains characters after an
            // operator is chosen, so operatorIndex is 1 to 4.
            try {
                switch (operatorIndex) {
                    // 加算
                    case 4:
                        fX = Double.parseDouble(firstOperand) + Double.parseDouble(secondOperand);
                        break;
                    // 減算
                    case 3:
                        fX = Double.parseDouble(firstOperand) - Double.parseDouble(secondOperand);
                        break;
                    // 除算
                    case 2:
                        // Dividing doubles by zero does not throw: 5/0 gives Infinity and 0/0
                        // gives NaN, shown as "Infinity" and "NaN".
                        fX = Double.parseDouble(firstOperand) / Double.parseDouble(secondOperand);
                        break;
                    // 乗算
                    case 1:
                        fX = Double.parseDouble(firstOperand) * Double.parseDouble(secondOperand);
                        break;
                }
            } catch (NumberFormatException e) {
                // An operand of "." (or "-.") alone is no number
                fX = Double.NaN;
            }
            // 結果がintで表せる整数のとき
            if ((double) (int) fX == fX) {
                // 整数として表示
                result = Long.toString((long) fX);
            } else {
                // それ以外は小数として表示
                result = Double.toString(fX);
            }
            // 表示できる長さに切り詰める
            int idx;
            // Values that survive an int round trip print without a fraction (6.0 as "6"), while
            // 1e10 fails it and prints "1.0E10". Text without an exponent is cut to maxInputLength
            // characters, dropping digits without rounding. Text with one keeps at most
            // maxInputLength - 3 characters before the exponent, so 17 yields "1.234567890123" +
            // "E20".
            if ((idx = result.indexOf('E')) == noIndex) {
                // 指数部がない場合
                result = result.substring(0, Math.min(maxInputLength, result.length()));
            } else {
                // 指数部を残して切り詰める
                result = result.substring(0, Math.min(maxInputLength - 3, idx)) + result.substring(idx);
            }
        } else if (keyCode == clearKey) {
            // クリアが押され、計算結果表示中でないとき
            if (!(result != null && result.length() > 0)) {
                // Clear empties only the operand being typed and keeps a chosen operator, so the
                // second operand can be retyped.
                if (operatorIndex != 0) {
                    // 第二オペランドをクリア
                    secondOperand = "";
                } else {
                    firstOperand = "";
                }
            }
        } else if (keyCode == exitKey) {
            // 終了処理
            qCalc.instance.notifyDestroyed();
        }
        // 再描画
        repaint();
    }
}
