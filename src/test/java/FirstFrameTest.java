import static org.junit.Assert.*;

import org.junit.Test;

/** The engine's first frame, in a JVM of its own so that no frame has run before it. */
public class FirstFrameTest {
	@Test
	public void aLineOfTheFirstFrameIsDrawn() throws Exception {
		FrameTest f = new FrameTest();
		f.g.push(255).push(0).push(0).call(102).push(80).push(0).push(5).push(5).call(121);
		f.frameEnd(0, 1, 0, 0);
		f.start(1);
		assertEquals(0xff0000, FrameTest.pixel(82, 2));
	}
}
