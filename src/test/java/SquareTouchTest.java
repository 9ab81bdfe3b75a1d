import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.image.PixelReader;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Plays the real game through its scene. Squares of known size are put into the game's list
 * before the start click: speed 0 never shrinks, size 1 at speed 100 expires on the first tick,
 * and while one is left the game spawns no random square.
 */
class SquareTouchTest {

	private SquareTouch game;
	private Parent root;

	@BeforeAll
	static void startToolkit() {
		Platform.setImplicitExit(false);
		Platform.startup(() -> {});
	}

	// 起動 (as launch does: a new Stage, start on the FX thread)
	private void open() throws Exception {
		run(() -> {
			game = new SquareTouch();
			Stage stage = new Stage();
			game.start(stage);
			root = stage.getScene().getRoot();
		});
	}

	private static <T> T fx(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<T>(c);
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	private interface Action {
		void run() throws Exception;
	}

	private static void run(Action a) throws Exception {
		fx(() -> {
			a.run();
			return null;
		});
	}

	// Polls on the FX thread, for 30 s at the most.
	private static void waitFor(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 3000 && !fx(c); i++) Thread.sleep(10);
		assertTrue(fx(c));
	}

	private static Field declared(String name) throws Exception {
		Field f = SquareTouch.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private Object field(String name) throws Exception {
		return declared(name).get(game);
	}

	private void setField(String name, Object value) throws Exception {
		declared(name).set(game, value);
	}

	@SuppressWarnings("unchecked")
	private ArrayList<Square> squares() throws Exception {
		return (ArrayList<Square>) field("lst");
	}

	private String label(String prefix) {
		for (Node n : root.lookupAll(".label")) {
			String text = ((Label) n).getText();
			if (text.startsWith(prefix)) return text;
		}
		return null;
	}

	private MenuItem item(String id) {
		for (MenuItem mi : ((MenuBar) root.lookup(".menu-bar")).getMenus().get(0).getItems()) {
			if (id.equals(mi.getId())) return mi;
		}
		return null;
	}

	private RadioButton radio(String id) {
		return (RadioButton) root.lookup("#" + id);
	}

	private Button restart() {
		return (Button) root.lookup(".button");
	}

	private Canvas canvas() {
		return (Canvas) root.lookup("Canvas");
	}

	private void click(double x, double y) {
		Point2D p = canvas().localToScene(x, y);
		canvas().fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, p.getX(), p.getY(), 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, false, false, false, false, false, true, null));
	}

	private static Square keeper() {
		return new Square(700, 500, 10, 0, true);
	}

	private static Square expiring(boolean isSquare) {
		return new Square(700, 500, 1, 100, isSquare);
	}

	// Four real squares that expire on the first tick end the game.
	private void playToGameOver(Square... more) throws Exception {
		run(() -> {
			for (int i = 0; i < 4; i++) squares().add(expiring(true));
			squares().addAll(List.of(more));
			click(10, 10);
		});
		waitFor(() -> !restart().isDisable());
	}

	@Test
	void startShowsHomeScreen() throws Exception {
		open();
		run(() -> {
			assertEquals("POINT : 0000", label("POINT"));
			assertEquals("LIFE : ■■■■", label("LIFE"));
			assertTrue(radio("normal").isSelected());
			assertEquals(2, field("level"));
			assertEquals(0, field("mode"));
			assertTrue(restart().isDisable());
		});
	}

	@Test
	void levelSetsSpeedOfNewSquares() throws Exception {
		String[] ids = {"easy", "normal", "hard"};
		double[][] speeds = {{100, 150}, {150, 200}, {250, 300}};
		for (int i = 0; i < ids.length; i++) {
			open();
			String other = ids[(i + 1) % ids.length], id = ids[i];
			run(() -> {
				radio(other).fire();
				radio(id).fire();
			});
			// The tick that ends the game still spawns one square, and the timer is stopped then.
			playToGameOver();
			Square s = fx(() -> squares().get(0));
			assertEquals(s.isSquare() ? speeds[i][0] : speeds[i][1], s.getSpeed(), id);
		}
	}

	@Test
	void settingsPickDummyColour() throws Exception {
		open();
		run(() -> {
			item("setting").fire();
			click(100, 300);
			assertEquals(Color.DARKRED, field("clr"));
			click(600, 300);
			assertEquals(Color.DARKGREEN, field("clr"));
			click(400, 300);
			assertEquals(Color.DARKBLUE, field("clr"));
			click(400, 100);
			assertEquals(Color.DARKBLUE, field("clr"));
			assertEquals(0, field("mode"));

			item("home").fire();
			assertTrue(item("home").isDisable());
			assertFalse(item("setting").isDisable());
			click(400, 300);
			assertEquals(1, field("mode"));
		});
	}

	@Test
	void clicksScoreBySizeAndDummiesHalve() throws Exception {
		open();
		run(() -> {
			// A settings click that lies on the first square, then the start click on it too.
			item("setting").fire();
			click(60, 60);
			item("home").fire();
			squares().addAll(List.of(new Square(50, 50, 200, 0, true), new Square(50, 50, 100, 0, true),
					new Square(50, 50, 99, 0, true), new Square(50, 50, 100, 0, false),
					new Square(50, 50, 100, 0, false), keeper(), expiring(true)));
			click(60, 60);
			assertTrue(radio("easy").isDisable() && radio("hard").isDisable());
			assertTrue(item("home").isDisable() && item("setting").isDisable());
		});
		// The first tick is drawn once the expiring square has cost its life.
		waitFor(() -> !label("LIFE").equals("LIFE : ■■■■"));
		assertEquals("POINT : 0000", fx(() -> label("POINT")));

		String[] after = {"POINT : 0200", "POINT : 0300", "POINT : 0350"};
		for (String points : after) {
			run(() -> click(60, 60));
			waitFor(() -> label("POINT").equals(points));
		}
		// Just right of the next square, which spans 50 to 150; the hit loop clears the click once
		// it has looked at it.
		run(() -> click(151, 60));
		waitFor(() -> (double) field("mx") == 0 && (double) field("my") == 0);
		assertEquals(350, fx(() -> field("points")));

		// Edges count: the dummies are clicked on their bottom-right corner.
		for (String points : new String[] {"POINT : 0175", "POINT : 0087"}) {
			run(() -> click(150, 150));
			waitFor(() -> label("POINT").equals(points));
		}
	}

	@Test
	void missesCostLivesUntilGameOver() throws Exception {
		open();
		run(() -> {
			squares().addAll(List.of(expiring(false), expiring(true), keeper()));
			click(10, 10);
		});
		waitFor(() -> !label("LIFE").equals("LIFE : ■■■■"));
		assertEquals("LIFE : □■■■", fx(() -> label("LIFE")));

		// With a square left no new one spawns, so only the fourth miss can end this game.
		open();
		playToGameOver(keeper());
		run(() -> {
			assertEquals("LIFE : □□□□", label("LIFE"));
			assertEquals("もう一度？ → ", label("もう一度"));
			assertEquals(2, field("mode"));
		});
	}

	@Test
	void medalFollowsScore() throws Exception {
		int[] scores = {7000, 4000, 2000, 1999};
		Color[] colours = {Color.GOLD, Color.SILVER, Color.SADDLEBROWN, Color.BLACK};
		for (int i = 0; i < scores.length; i++) {
			open();
			setField("points", scores[i]);
			playToGameOver();
			Color colour = colours[i];
			// The band's text stands at x 290 to 540, baseline 470, on every band; anti-aliased
			// edges hold a few pixels of other colours, the strokes many of its own.
			int drawn = fx(() -> {
				PixelReader pr = canvas().snapshot(null, null).getPixelReader();
				int n = 0;
				for (int x = 290; x < 540; x++) {
					for (int y = 430; y < 475; y++) {
						if (pr.getColor(x, y).equals(colour)) n++;
					}
				}
				return n;
			});
			assertTrue(drawn > 500, "score " + scores[i] + ": " + drawn);
		}
	}

	@Test
	void restartGoesHome() throws Exception {
		open();
		setField("points", 500);
		playToGameOver();
		run(() -> {
			restart().fire();
			assertEquals("POINT : 0000", label("POINT"));
			assertEquals("LIFE : ■■■■", label("LIFE"));
			assertFalse(radio("easy").isDisable() || radio("normal").isDisable() || radio("hard").isDisable());
			assertFalse(item("setting").isDisable());
			assertTrue(restart().isDisable());
			assertEquals(0, field("mode"));
		});
	}

	@Test
	void timerDoesNotKeepProgramAlive() throws Exception {
		open();
		run(() -> {
			squares().add(keeper());
			click(10, 10);
		});
		List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("Timer-")).toList();
		assertFalse(timers.isEmpty());
		for (Thread t : timers) assertTrue(t.isDaemon(), t.getName());
	}
}
