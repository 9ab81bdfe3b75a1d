/*
 * A JavaFX click game: squares appear at random spots on an 800x600 canvas and shrink toward their
 * centres, and the player clicks them before they vanish. A daemon Timer runs MyAnimation every 33
 * ms to move, hit-test, expire and spawn squares under the instance lock. It then posts drawCanvas
 * back to the FX thread with Platform.runLater. Canvas clicks only store mx/my; the timer consumes
 * them. mode steps from 0 (home) to 1 (playing) to 2 (result), and the Restart button returns it
 * to 0. The game flag switches canvas clicks to a settings screen that picks the decoy colour clr.
 */
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class SquareTouch extends Application {

	private final Canvas cv;						// スクエアタッチ用
	private ArrayList<Square> lst;					// 同時に出現する四角の配列
	private final int frameSquares;					// 1フレームあたりの四角生成数
	private final int life;							// ミスできる回数
	private int mode;								// 0…ホーム画面、1…ゲーム、2…結果
	private int level;								// 1:easy, 2:normal, 3:hard
	private Color clr;								// ダミーの色
	private int points;								// 得点
	private int countMiss;							// 外したカウント
	private Image[] imgs = new Image[3];			// メダルの画像
	private double mx, my;							// マウスの位置
	private boolean game;							// ゲーム中か設定中か
	// レベル選択条件
	private String[] levels = new String[] {"Easy", "Normal", "Hard"};
	private String[] ids = new String[] {"easy", "normal", "hard"};
	// メニュー
	private MenuItem[] mis = new MenuItem[2];
	// レベル選択ラジオボタン
	private RadioButton[] rbs = new RadioButton[3];
	// 表示用ラベル
	private Label[] lbs = new Label[2];
	private Label lb2 = new Label();					// 下の説明文ラベル
	// リトライ用ボタン
	private Button bt = new Button("Restart");


	public SquareTouch() {
		cv = new Canvas(800, 600);
		// 縦横比 4 : 3
		frameSquares = 1;
		// フレームあたりの四角数 1個
		life = 4;
		// 4回ミスしていいよ
	}

	@Override
	public void start(Stage stage) throws Exception {
		// 初期化
		lst = new ArrayList<Square>();
		countMiss = 0;
		mode = 0;
		level = 2;
		game = true;
		clr = Color.DARKBLUE;

		// 画像を取得
		imgs[0] = new Image("medal_gold.png");
		imgs[1] = new Image("medal_silver.png");
		imgs[2] = new Image("medal_bronze.png");

		// メニューバー
		MenuBar mb = new MenuBar();
		mb.setBackground(new Background(new BackgroundFill(Color.LIGHTGRAY, null, null)));
		Menu menu = new Menu("Menu");
		mis[0] = new MenuItem("ホーム");
		mis[1] = new MenuItem("設定");
		mis[0].setId("home");
		mis[1].setId("setting");
		mis[1].setGraphic(new ImageView("setting.png"));
		// The window opens on the home screen, so Home starts disabled; MenuEventHandler swaps
		// which of the two items is enabled.
		mis[0].setDisable(true);
		mb.getMenus().add(menu);
		menu.getItems().addAll(mis);
		// ハンドラ
		MenuEventHandler meh = new MenuEventHandler();
		// The handler sits on the Menu, not on each item, so it catches item actions that bubble
		// up and reads the target's id to tell them apart.
		menu.addEventHandler(ActionEvent.ANY, meh);

		// レベル選択
		Label lb1 = new Label("Level : ");
		for (int i = 0; i < rbs.length; i++) {
			rbs[i] = new RadioButton(levels[i]);
			rbs[i].setId(ids[i]);
		}
		// Preselecting Normal matches the initial level = 2 set above.
		rbs[1].setSelected(true);
		ToggleGroup tg = new ToggleGroup();
		for (RadioButton rb : rbs) rb.setToggleGroup(tg);
		// ハンドラ
		RadioButtonEventHandler rbeh = new RadioButtonEventHandler();
		for (RadioButton rb : rbs) rb.addEventHandler(ActionEvent.ANY, rbeh);

		// 得点・ライフ表示ラベル
		lbs[0] = new Label();
		lbs[1] = new Label();
		lbs[0].setFont(new Font(30));
		lbs[1].setFont(new Font(30));
		// Each label takes half the canvas width, so the pair fills the 800 px row side by side.
		lbs[0].setPrefSize(cv.getWidth() / 2, 40);
		lbs[0].setAlignment(Pos.CENTER);
		lbs[0].setBackground(new Background(new BackgroundFill(Color.LIGHTGRAY, null, null)));
		lbs[1].setPrefSize(cv.getWidth() / 2, 40);
		lbs[1].setAlignment(Pos.CENTER);
		lbs[1].setBackground(new Background(new BackgroundFill(Color.LIGHTGRAY, null, null)));

		// HBox(レベル選択)
		HBox hb1 = new HBox();
		hb1.getChildren().add(lb1);
		hb1.getChildren().addAll(rbs);
		hb1.setPadding(new Insets(10));
		hb1.setSpacing(10);
		// HBox(表示用ラベル)
		HBox hb2 = new HBox();
		hb2.getChildren().addAll(lbs);

		// ハンドラ
		MouseEventHandler meh1 = new MouseEventHandler();
		cv.addEventHandler(MouseEvent.ANY, meh1);
		ButtonEventHandler beh = new ButtonEventHandler();
		bt.addEventHandler(ActionEvent.ANY, beh);

		// down
		HBox hb3 = new HBox();
		hb3.getChildren().add(lb2);
		hb3.getChildren().add(bt);
		hb3.setAlignment(Pos.CENTER_RIGHT);

		// VBox
		VBox vb = new VBox();
		vb.getChildren().add(mb);
		vb.getChildren().add(hb1);
		vb.getChildren().add(hb2);
		vb.getChildren().add(cv);
		vb.getChildren().add(hb3);

		// シーンの設定
		Scene scene = new Scene(vb);
		stage.setScene(scene);

		stage.setTitle("スクエアタッチ");
		stage.setResizable(false);
		stage.sizeToScene();

		// 描画
		drawCanvas();

		stage.show();
	}

	// 描画
	// The timer thread changes the list and the score under the same lock, so drawing never sees a
	// square removed halfway through.
	private synchronized void drawCanvas() {
		GraphicsContext gc = cv.getGraphicsContext2D();
		gc.clearRect(0, 0, cv.getWidth(), cv.getHeight());

		// Life
		String strLife = "";
		// One hollow box per miss, then filled boxes: with life 4 and countMiss 1 this gives
		// "□■■■".
		for (int i = 0; i < life; i++) {
			if (i < countMiss) strLife += "□";
			else strLife += "■";
		}
		// ラベル用
		lbs[0].setText("POINT : " + String.format("%04d", points));
		lbs[1].setText("LIFE : " + strLife);

		// ホーム画面
		if (mode == 0) {
			gc.setFont(new Font(24));
			gc.setFill(Color.BLACK);
			gc.fillText("クリックで開始", cv.getWidth() / 2 - 70, cv.getHeight() / 2 + 10);

			gc.fillText("BLACK…", 300, 430);
			gc.setFill(Color.DARKGRAY);
			gc.fillText("DARKGRAY…", 300, 460);
			gc.setFill(Color.LIGHTGRAY);
			gc.fillText("LIGHTGRAY…", 300, 490);
			gc.setFill(Color.RED);
			gc.fillText(" +200", 435, 430);
			gc.fillText(" +100", 435, 460);
			gc.fillText(" +50", 447, 490);

			gc.setFill(clr);
			// This compares by reference, which works because clr is only ever assigned the
			// DARKBLUE, DARKRED or DARKGREEN constants.
			if (clr == Color.DARKBLUE) gc.fillText("DARKBLUE…", 300, 550);
			else if (clr == Color.DARKRED) gc.fillText("DARKRED…", 300, 550);
			else gc.fillText("DARKGREEN…", 300, 550);
			gc.setFill(Color.BLUE);
			gc.fillText(" point/2", 445, 550);
		}
		// リトライできないよ
		if (mode == 0 || mode == 1) bt.setDisable(true);

		// 枠線※
		if (mode == 0 || mode == 2) {
			gc.setStroke(Color.DARKGRAY);
			gc.strokeRect(-200, -100, 400, 400);
			gc.strokeRect(-100, -300, 400, 400);
			gc.strokeRect(650, 50, 50, 50);
			gc.strokeRect(cv.getWidth() / 2 - 100, cv.getHeight() / 2 - 100, 200, 200);
			gc.strokeRect(100, 370, 150, 150);
			gc.strokeRect(400, 500, 500, 500);
			gc.strokeRect(650, 400, 500, 500);
		}
		// ゲーム中は設定変えれない
		if (mode == 1 || mode == 2) {
			for (RadioButton rb : rbs) rb.setDisable(true);
			for (MenuItem mi : mis) mi.setDisable(true);
		}
		// 結果画面(鑑賞)
		if (mode == 2) {
			lb2.setText("もう一度？ → ");
			bt.setDisable(false);

			gc.setFont(new Font(50));
			gc.setFill(Color.RED);
			gc.fillText("SCORE : " + String.format("%04d", points), cv.getWidth() / 2 - 150, 160);
			// Medal bands for the final score: e.g. 4500 falls below 7000 but reaches 4000, so it
			// gets silver.
			if (points >= 7000) {
				gc.drawImage(imgs[0], cv.getWidth() / 2 - 75, cv.getHeight() / 2 - 90);
				gc.setFill(Color.GOLD);
				gc.fillText("金メダル級", cv.getWidth() / 2 - 110, cv.getHeight() / 2 + 170);
			} else if (points >= 4000) {
				gc.drawImage(imgs[1], cv.getWidth() / 2 - 90, cv.getHeight() / 2 - 90);
				gc.setFill(Color.SILVER);
				gc.fillText("銀メダル級", cv.getWidth() / 2 - 110, cv.getHeight() / 2 + 170);
			} else if (points >= 2000) {
				gc.drawImage(imgs[2], cv.getWidth() / 2 - 90, cv.getHeight() / 2 - 90);
				gc.setFill(Color.SADDLEBROWN);
				gc.fillText("銅メダル級", cv.getWidth() / 2 - 110, cv.getHeight() / 2 + 170);
			} else {
				gc.setFill(Color.BLACK);
				gc.fillText("もう少し頑張ろう", cv.getWidth() / 2 - 150, cv.getHeight() / 2 + 170);
			}
		}

		// 四角の表示
		for (int i = 0; i < lst.size(); i++) {
			Square s = lst.get(i);
			if (mode == 1) {
				if (s.isSquare()) {
					// Colour follows the current size and uses the same bands as scoring: 200 or
					// more is black (+200), 100 or more is dark grey (+100), anything smaller is
					// light grey (+50).
					if (s.getSize() >= 200) gc.setFill(Color.BLACK);
					else if (s.getSize() >= 100) gc.setFill(Color.DARKGRAY);
					else gc.setFill(Color.LIGHTGRAY);
					gc.fillRect(s.getX(), s.getY(), s.getSize(), s.getSize());
				}
				else {
					gc.setFill(clr);
					gc.fillRect(s.getX(), s.getY(), s.getSize(), s.getSize());
				}
			}
		}
	}

	// 設定用画面描画
	private void setting() {
		// Repaints the whole settings screen on each click, using the last stored click to choose
		// a panel. A click in a gap or outside the panels keeps the old clr and draws no outline.
		GraphicsContext gc = cv.getGraphicsContext2D();
		gc.clearRect(0, 0, cv.getWidth(), cv.getHeight());

		gc.setFont(new Font(30));
		gc.setFill(Color.BLACK);
		gc.fillText("ダミーの変更", 320, 50);
		gc.setFont(new Font(20));
		gc.fillText("設定したい色をクリック", 310, 120);

		gc.setFill(Color.DARKRED);
		gc.fillRect(13, 175, 250, 250);
		gc.setFill(Color.DARKBLUE);
		gc.fillRect(275, 175, 250, 250);
		gc.setFill(Color.DARKGREEN);
		gc.fillRect(537, 175, 250, 250);

		// 枠線
		gc.setStroke(Color.BLACK);
		// Panels span x 13–263, 275–525 and 537–787, all with y 175–425, matching the fillRect
		// calls; the outline sits 5 px outside the chosen panel.
		if (my >= 175 && my <= 425 && mx >= 13 && mx <= 263) {
			clr = Color.DARKRED;
			gc.strokeRect(8, 170, 260, 260);
		}
		else if (my >= 175 && my <= 425 && mx >= 275 && mx <= 525) {
			clr = Color.DARKBLUE;
			gc.strokeRect(270, 170, 260, 260);
		}
		else if (my >= 175 && my <= 425 && mx >= 537 && mx <= 787) {
			clr = Color.DARKGREEN;
			gc.strokeRect(532, 170, 260, 260);
		}
		gc.setFill(clr);
		gc.fillText("[現在の色]", 350, 80);
	}


	// メニューハンドラ
	private class MenuEventHandler implements EventHandler<ActionEvent> {
		/**
		 * Home sets game so canvas clicks drive the game again and redraws it; Setting clears game
		 * so clicks go to the colour picker.
		 */
		public void handle(ActionEvent evt) {
			String id = ((MenuItem) evt.getTarget()).getId();
				if (id.equals("home")) {
					game = true;
					mis[0].setDisable(true);
					mis[1].setDisable(false);
					drawCanvas();
				}
				if (id.equals("setting")) {
					game = false;
					mis[0].setDisable(false);
					mis[1].setDisable(true);
					setting();
				}
		}
	}
	// ラジオボタンハンドラ
	private class RadioButtonEventHandler implements EventHandler<ActionEvent> {
		/**
		 * Maps the radio id to level 1, 2 or 3, which MyAnimation reads only when it spawns a
		 * square.
		 */
		public void handle(ActionEvent evt) {
			String id = ((RadioButton) evt.getTarget()).getId();
				if (id.equals("easy")) level = 1;
				if (id.equals("hard")) level = 3;
				if (id.equals("normal")) level = 2;
		}
	}
	// マウスハンドラ
	private class MouseEventHandler implements EventHandler<MouseEvent> {
		/**
		 * It is registered for every mouse event, but only clicks change state. While game is set,
		 * even moves and presses trigger a redraw.
		 */
		public void handle(MouseEvent evt) {
			EventType et = evt.getEventType();
				// ゲーム画面
				if (game) {
					// A click on the home screen starts play; a click on the result screen only
					// redraws.
					if (et == MouseEvent.MOUSE_CLICKED && mode == 0) {
						mode = 1;
						// A click left over from the settings screen must not score in the new game.
						mx = my = 0;
						// The 33 ms period is also built into the movement math in MyAnimation;
						// change both together. The timer is a daemon so that closing the window ends
						// the program.
						new Timer(true).schedule(new MyAnimation(), 0, 33);		// 33msごとに更新
					}
					else if (et == MouseEvent.MOUSE_CLICKED && mode == 1) {
						// Under the timer's lock, so a click is not cleared before the hit loop sees it.
						synchronized (SquareTouch.this) {
							mx = evt.getX();
							my = evt.getY();
						}
					}
					drawCanvas();
				}
				// 設定画面
				else {
					// The stored click drives colour selection in setting().
					if (et == MouseEvent.MOUSE_CLICKED) {
						mx = evt.getX();
						my = evt.getY();
						setting();
					}
				}
		}
	}
	// ボタンハンドラ
	private class ButtonEventHandler implements EventHandler<ActionEvent> {
		/**
		 * Resets the score and misses and returns to the home screen. It re-enables the radios and
		 * the Setting item; Home stays disabled because game is still set.
		 */
		public void handle(ActionEvent evt) {
			mode = 0;
			points = 0;
			countMiss = 0;
			lb2.setText("");
			for (RadioButton rb : rbs) rb.setDisable(false);
			mis[1].setDisable(false);
			drawCanvas();
		}
	}
	// runnable
	private class DrawCanvas implements Runnable {
		/**
		 * Lets the timer thread hand the redraw to the FX thread through Platform.runLater, since
		 * the canvas and labels belong to that thread.
		 */
		public void run() {
			drawCanvas();
		}
	}

	// アニメーション方法
	private class MyAnimation extends TimerTask {
		/**
		 * Each tick runs four passes in order: move and shrink, test the stored click, expire
		 * squares that reached zero size, and top up the list. It then posts a redraw.
		 */
		public void run() {

			synchronized (SquareTouch.this) {
				// 四角移動ループ
				for (int i = 0; i < lst.size(); i++) {
					Square s = lst.get(i);
					// The top-left moves by half the shrink, so the square shrinks about its
					// centre. At speed 150 it loses 4.95 px a tick and each edge moves 2.475 px
					// inward, so a 250 px square lasts about 51 ticks, or 1.7 s.
					s.setX(s.getX() + s.getSpeed() * 33d / 1000d / 2);
					s.setY(s.getY() + s.getSpeed() * 33d / 1000d / 2);
					s.setSize(s.getSize() - (s.getSpeed() * 33d / 1000d));
				}
				// マウスと当たった判定のループ
				for (int i = 0; i < lst.size(); i++) {
					Square s = lst.get(i);

					double sTop = s.getY();
					double sLeft = s.getX();

					// Edges count as hits. After remove(i), i-- keeps the loop on the element that
					// slid into slot i.
					if (sTop <= my && sTop + s.getSize() >= my && sLeft <= mx && sLeft + s.getSize() >= mx) {	// 四角に触れていたら
						lst.remove(i);												// 四角を消す
						i--;
						if (s.isSquare()) {											// 四角だったら得点追加
							// Points use the size at the moment of the hit: a 150 px square earns
							// 100. A decoy halves the score with integer division, e.g. 351
							// becomes 175.
							if (s.getSize() >= 200) points += 200;
							else if (s.getSize() >= 100) points += 100;
							else points += 50;
						}
						else points /= 2;
					}
					// The click is cleared after the first square is tested, so a single click is
					// scored at most once and not again on later ticks.
					mx = my = 0;													// マウスの座標を0に戻す
				}
				// ミスカウント判定ループ
				for (int i = 0; i < lst.size(); i++) {
					Square s = lst.get(i);
					// Only real squares that expire cost a life; decoys that shrink away cost
					// nothing. When countMiss reaches life (4) the game ends; cancel() stops
					// future ticks, but this tick still finishes and posts its redraw.
					if (s.getSize() <= 0) {											// 大きさが0以下になっても当てられなかった
						if (s.isSquare()) countMiss++;
						if (countMiss == life) {									// lifeが0になったらゲーム終了
							mode = 2;
							cancel();
						}
						lst.remove(i);												// 四角を消す
						i--;
					}
				}

				// 1フレームあたりの四角生成数　－　残る四角の数　の分だけ四角生成してlstに追加のループ
				for (int i = 0; i < frameSquares - lst.size(); i++) {
					// The 250 px margin keeps the new 250 px square fully on the canvas: x falls
					// in [0, 550) and y in [0, 350).
					double sx = Math.random() * (cv.getWidth() - 250);
					double sy = Math.random() * (cv.getHeight() - 250);
					double size = 250;
					// About 80% of spawns are real squares; the rest are decoys drawn in clr.
					boolean f = Math.random() < 0.8;
					// Speed rises with the score: at 2000 points magni is 1 + 0.2 * 2000 / 1000 =
					// 1.4, so a Normal real square moves at 210 instead of 150.
					double magni = 1d + 0.2 * points / 1000;
					if (level == 1) {
						if (f) lst.add(new Square(sx, sy, size, 100 * magni, true));
						else lst.add(new Square(sx, sy, size, 150 * magni, false));
					}
					else if (level == 2) {
						if (f) lst.add(new Square(sx, sy, size, 150 * magni, true));
						else lst.add(new Square(sx, sy, size, 200 * magni, false));
					}
					else {
						if (f) lst.add(new Square(sx, sy, size, 250 * magni, true));
						else lst.add(new Square(sx, sy, size, 300 * magni, false));
					}
				}
			}

			// canvasを再描画
			Platform.runLater(new DrawCanvas());
		}
	}

	// メイン
	public static void main(String[] args) {
		// launch builds the instance through the no-arg constructor and calls start on the FX
		// thread.
		launch(args);
	}
}
