/*
 * Checks how the yard is built from its shape group and how it takes cars. It covers track lengths
 * and switch links after start, groups that cannot form a yard, and placing cars and trains
 * against overlap. It also covers swapping the group, the icon's car count, drawing and clicking a
 * car, and a serialized snapshot that runs on. Each test builds its own TestYard, so the tests
 * share no state.
 */
package com.xj.anylogic.libraries.railyard;

import static org.junit.jupiter.api.Assertions.*;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.ShapeLine;
import com.xj.anylogic.engine.presentation.ShapeOval;
import com.xj.anylogic.engine.presentation.ShapePolyLine;
import com.xj.anylogic.engine.presentation.ShapeText;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class RailYardTest {

	@Test
	void buildsTracksAndSwitchesFromTheShapeGroupAtStart() {
		TestYard yard = new TestYard().started();
		Track entry = yard.getTrack(yard.entry), main = yard.getTrack(yard.main), branch = yard.getTrack(yard.branch);
		Switch sw = yard.getSwitch(yard.oval);

		// entry runs from (0, 50) by (100, 0) and main by (150, 0), each a single straight
		// segment.
		assertEquals(100, entry.getLength(), 1e-9);
		assertEquals(150, main.getLength(), 1e-9);
		assertSame(sw, entry.getSwitch(true));
		assertNull(entry.getSwitch(false));
		assertSame(sw, main.getSwitch(false));
		assertNull(main.getSwitch(true));
		assertSame(entry, sw.getTrack(0));
		assertSame(main, sw.getSelectedTrack());
		// Track 0 is entry, the one that ends at the switch; main is selected at start and branch,
		// from (100, 50) by (60, 80) and so 100 long, is track 2.
		assertSame(branch, sw.getTrack(2));
		assertNull(yard.getTrack(new ShapePolyLine()));
		assertNull(yard.getSwitch(new ShapeOval()));
	}

	@Test
	void refusesAShapeGroupThatIsNoYard() {
		TestYard other = new TestYard();
		// The group may hold only polylines and ovals, so a single line shape makes start fail.
		other.railYardShapes.add(new ShapeLine(true, 0, 0, null, 10, 10, 1, 0));
		assertEquals("Shapes in the rail yard shape group must be polylines or ovals.\n"
				+ "The shape of class 'ShapeLine' was found.", assertThrows(RuntimeException.class, other::started).getMessage());

		TestYard twoEnds = new TestYard();
		twoEnds.railYardShapes.remove(twoEnds.branch);
		// Without branch the oval touches only entry and main.
		assertEquals("A switch 'switch' cannot connect less than 3 tracks",
				assertThrows(RuntimeException.class, twoEnds::started).getMessage());

		// Two tracks at acute angles to the entry leave no track at obtuse angles to both others.
		TestYard angles = new TestYard();
		angles.main.setPoint(1, -60, 80);
		angles.branch.setPoint(1, -60, -80);
		assertTrue(assertThrows(RuntimeException.class, angles::started).getMessage().startsWith("Illegal angles"));
	}

	@Test
	void addsCarsAndTrains() {
		TestYard yard = new TestYard().started();
		RailCar head = yard.addTrain(3, yard.getTrack(yard.entry), 80, true);
		RailCar single = yard.car(yard.main, 40);

		assertEquals(4, yard.getNCars());
		assertSame(head, yard.getCar(0));
		assertSame(single, yard.getCar(3));
		assertNull(yard.getCar(4));
		assertSame(yard.getCar(1), head.getCoupledCar(false));
		assertSame(head, yard.getCar(1).getCoupledCar(true));
		assertSame(yard.getCar(2), yard.getCar(1).getCoupledCar(false));
		// The train fills entry from 80 down to 5 in three 25-long cars; the single car on main
		// covers 15 to 40, so main takes its non-empty color while branch keeps the empty one.
		assertEquals(55, head.getOffset(false), 1e-9);
		assertEquals(5, yard.getCar(2).getOffset(false), 1e-9);
		assertEquals(15, single.getOffset(false), 1e-9);
		assertEquals(yard.trackColorNonEmpty, yard.main.getLineColor());
		assertEquals(yard.trackColorEmpty, yard.branch.getLineColor());
	}

	@Test
	void refusesCarsThatDoNotFit() {
		TestYard yard = new TestYard().started();
		Track main = yard.getTrack(yard.main);
		yard.car(yard.main, 50);

		// A front at 10 puts the rear at −15, before the track start.
		assertEquals("The car being created must fully be on one track",
				assertThrows(RuntimeException.class, () -> yard.car(yard.main, 10)).getMessage());
		// Covering 45 to 70 overlaps the first car at 25 to 50.
		assertEquals("The car being added on the track 'main' intersects with another car",
				assertThrows(RuntimeException.class, () -> yard.car(yard.main, 70)).getMessage());
		// With orientation false the body runs toward higher offsets, 40 to 65, again over 25 to
		// 50.
		assertEquals("The car being added on the track 'main' intersects with another car",
				assertThrows(RuntimeException.class, () -> yard.addCar(new RailCar(), main, 40, false)).getMessage());
		assertEquals("Cannot create a train with 0 cars",
				assertThrows(RuntimeException.class, () -> yard.addTrain(0, main, 100, true)).getMessage());
		// Cars that only touch are accepted: 50 to 75, and 0 to 25 with the front at 0, each meet
		// an end of the first car exactly.
		yard.car(yard.main, 75);
		yard.addCar(new RailCar(), main, 0, false);

		// A car crossing the switch covers the main track from its start to its front end.
		TestYard crossing = new TestYard().started();
		RailCar car = crossing.car(crossing.entry, 90);
		car.go(true);
		crossing.run(2);
		car.stop();
		// By t = 2 the front is 10 into main, so main is taken from 0 to 10; a car covering 5 to
		// 30 overlaps, and one covering 10 to 35 only touches.
		assertEquals("The car being added on the track 'main' intersects with another car",
				assertThrows(RuntimeException.class, () -> crossing.car(crossing.main, 30)).getMessage());
		crossing.car(crossing.main, 35);

		TestYard empty = new TestYard();
		// With no group nothing is built; the main passed below is the first yard's track.
		empty.railYardShapes = null;
		empty.started();
		assertEquals("The car cannot be added to a not initialized rail yard",
				assertThrows(RuntimeException.class, () -> empty.addCar(new RailCar(), main, 50, true)).getMessage());
	}

	@Test
	void reconfiguresWithAnotherShapeGroupUnlessItHoldsCars() {
		TestYard yard = new TestYard().started();
		TestYard other = new TestYard();
		ShapeGroup old = yard.railYardShapes;
		int oldShapes = old.getShapes().size();

		// With no cars in the yard, the old tracks and switch are dropped and new ones are built
		// from the other group.
		yard.set_railYardShapes(other.railYardShapes);
		assertNull(yard.getTrack(yard.main));
		assertNull(yard.getSwitch(yard.oval));
		assertNotNull(yard.getSwitch(other.oval));
		assertEquals(150, yard.getTrack(other.main).getLength(), 1e-9);
		// The car shape moves from the old group to the new one.
		assertEquals(oldShapes - 1, old.getShapes().size());
		assertEquals(oldShapes, other.railYardShapes.getShapes().size());

		// A car in the yard now blocks any further change of group.
		yard.car(other.main, 50);
		ShapeGroup third = new TestYard().railYardShapes;
		assertEquals("Cannot reconfure the rail yard while it contains cars",
				assertThrows(RuntimeException.class, () -> yard.set_railYardShapes(third)).getMessage());
	}

	@Test
	void iconCountsTheCarsWhenDrawn() {
		TestYard yard = new TestYard().started();
		yard.addTrain(2, yard.getTrack(yard.main), 100, true);
		// Persistent shape 12 is the text that shows the car count, and drawing it updates the
		// text to the two cars of the train.
		ShapeText count = (ShapeText) yard.getPersistentShape(12);

		assertEquals(12, ((ShapeGroup) yard.getPersistentShape(-1)).getShapes().size());
		count.draw(null, null, null, false);
		assertEquals("2", count.getText());
	}

	@Test
	void drawsEachCarAlongItsTrackAndTakesClicksOnIt() {
		TestYard yard = new TestYard().started();
		RailCar car = yard.car(yard.main, 60);
		car.setColor(Color.green);
		Shape carShape = yard.railYardShapes.getShapes().get(yard.railYardShapes.getShapes().size() - 1);
		BufferedImage image = new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB);

		carShape.draw(null, image.createGraphics(), new AffineTransform(), false);
		// The car runs from x = 135 to x = 160 along y = 50.
		assertEquals(Color.green.getRGB(), image.getRGB(148, 50));
		assertEquals(0xff000000, image.getRGB(148, 60));
		assertEquals(0xff000000, image.getRGB(125, 50));

		// The click at y = 70 misses the car, so it is not taken; at y = 51 it falls on the car
		// and reaches onClickCar.
		assertFalse(yard.railYardShapes.onClickAt(148, 70, false));
		assertNull(yard.clicked);
		assertTrue(yard.railYardShapes.onClickAt(148, 51, false));
		assertSame(car, yard.clicked);
	}

	@Test
	void aSnapshotOfARunningYardGoesOnToTheSameResult() throws Exception {
		TestYard yard = new TestYard().started();
		// The head's front is at 60 on entry, and a standing car covers 115 to 140 on main.
		yard.addTrain(2, yard.getTrack(yard.entry), 60, true).go(true);
		yard.car(yard.main, 140);
		yard.run(5);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(yard);
		TestYard copy = (TestYard) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		Engine copyEngine = copy.getEngine();
		yard.run(100);
		copyEngine.run(100);

		// The head reaches the switch at t = 4 and main offset 115 at 4 + 115 / 10 = 15.5. The
		// copy carries its engine and queued events, so it logs the same events at the same times.
		assertTrue(yard.log.contains("hit main 15.5"), yard.log.toString());
		assertEquals(yard.log, copy.log);
		assertEquals(yard.getCar(0).getOffset(true), copy.getCar(0).getOffset(true), 1e-9);
	}
}
