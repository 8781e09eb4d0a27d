import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class StartTest {
	/** The example game, started by MicroEmulator's Headless, counts its title up frame by frame. */
	@Test
	public void loopRunsTheExampleGame() throws Exception {
		GameFile.load(Files.readAllBytes(Paths.get("src/main/resources/game.bin")));
		CGame.paused = false;
		Thread.sleep(1000);
		CGame.paused = true;
		Thread.sleep(200);
		assertTrue(Integer.parseInt(Engine.titleText) >= 3);
	}
}
