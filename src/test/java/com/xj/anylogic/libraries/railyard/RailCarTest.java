/*
 * Exercises car motion on the three-track test yard, whose cars are 25 long and run at 10 per time
 * unit unless told otherwise. Each test places cars, sets them going and runs the engine to an
 * absolute model time. It then checks offsets, coupling, error messages or the callback log kept
 * by TestYard. Every expected time follows from distance over velocity.
 */
package com.xj.anylogic.libraries.railyard;

import static org.junit.jupiter.api.Assertions.*;

import com.xj.anylogic.engine.presentation.ShapeLine;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class RailCarTest {
	private final TestYard yard = new TestYard().started();
	private final Track main = yard.getTrack(yard.main);

	@Test
	void movesWithTheModelTime() {
		RailCar car = yard.car(yard.main, 55);
		car.go(true);
		yard.run(3);
		assertTrue(car.isMoving());
		// run takes an absolute time, so by t = 3 the front went from 55 to 85, which is a
		// velocity of 10, and the rear from 30 to 60 keeps the length of 25.
		assertEquals(85, car.getOffset(true), 1e-9);
		assertEquals(60, car.getOffset(false), 1e-9);

		car.setVelocity(20);
		yard.run(4);
		// Only t = 3 to 4 passes, at velocity 20, so 85 + 20 = 105; the reverse run to t = 5
		// brings the front back to 85.
		assertEquals(105, car.getOffset(true), 1e-9);
		car.go(false);
		yard.run(5);
		assertEquals(85, car.getOffset(true), 1e-9);

		car.stop();
		yard.run(10);
		assertFalse(car.isMoving());
		assertEquals(85, car.getOffset(true), 1e-9);
		// main starts at (100, 50) and runs along x, so offset 85 lies at x = 185, y = 50.
		assertEquals(185, car.getX(true), 1e-9);
		assertEquals(50, car.getY(true), 1e-9);
	}

	@Test
	void velocityPassesToCoupledCars() {
		// The three cars sit back to back, with fronts at 80, 55 and 30.
		RailCar head = yard.addTrain(3, yard.getTrack(yard.entry), 80, true);
		head.go(true);
		yard.run(1);
		yard.getCar(2).setVelocity(5);
		yard.run(2);

		assertEquals(5, head.getVelocity());
		assertEquals(5, yard.getCar(1).getVelocity());
		assertTrue(head.isMoving());
		assertEquals(95, head.getOffset(true), 1e-9);
		// Up to t = 1 the head reaches 90 and the last car 40; setting the last car to 5 changes
		// the whole train, so from t = 1 to 2 each moves 5.
		assertEquals(45, yard.getCar(2).getOffset(true), 1e-9);
	}

	@Test
	void reportsMovingErrors() {
		assertEquals("Cannot move a car that is not in a rail yard",
				assertThrows(RuntimeException.class, () -> new RailCar().go(true)).getMessage());
		assertEquals("Car velocity cannot be negative",
				assertThrows(RuntimeException.class, () -> new RailCar().setVelocity(-1)).getMessage());

		RailCar stopped = yard.car(yard.main, 55);
		stopped.setVelocity(0);
		assertEquals("A car can only go when its velocity is > 0",
				assertThrows(RuntimeException.class, () -> stopped.go(true)).getMessage());

		// The front is at 140 on the 150-long main, which has no switch at its end, so by t = 2
		// the front is past the end and the car is leaving.
		RailCar leaving = yard.car(yard.main, 140);
		leaving.go(true);
		yard.run(2);
		assertEquals("You cannot stop the car while it is exiting the yard",
				assertThrows(RuntimeException.class, leaving::stop).getMessage());
	}

	@Test
	void leavesTheYardAtATrackEndWithoutSwitch() {
		// The fronts are at 140 and 115 and the rears at 115 and 90; a car is logged out when its
		// rear reaches 150: (150 − 115) / 10 = 3.5 and (150 − 90) / 10 = 6.0.
		RailCar head = yard.addTrain(2, main, 140, true);
		head.go(true);
		yard.run(100);

		// The head leaves the train behind as soon as its front end is out.
		assertEquals(List.of("exit main 3.5", "exitYard main 3.5", "exit main 6.0", "exitYard main 6.0"), yard.log);
		assertEquals(0, yard.getNCars());
		assertEquals(yard.trackColorEmpty, yard.main.getLineColor());
	}

	@Test
	void collidesAndStopsBothCarsWithTheirEndsMeeting() {
		RailCar a = yard.car(yard.main, 55);
		RailCar b = yard.car(yard.main, 125);
		a.go(true);
		yard.run(100);

		// The gap from a's front (55) to b's rear (100) is 45, closed at 10 in 4.5; one hit is
		// logged and both ends stop at 100.
		assertEquals(List.of("hit main 4.5"), yard.log);
		assertFalse(a.isMoving());
		assertFalse(b.isMoving());
		assertEquals(100, a.getOffset(true), 1e-9);
		assertEquals(100, b.getOffset(false), 1e-9);
	}

	@Test
	void hitTimesFollowTheCarsAhead() {
		// Head-on, the closing speed is the sum of both velocities.
		RailCar a = yard.car(yard.main, 55);
		RailCar b = yard.car(yard.main, 125);
		a.go(true);
		b.go(false);
		yard.run(100);
		// The 45 gap closes at 20, so at 2.25 the ends meet halfway, at 55 + 22.5 = 77.5.
		assertEquals(List.of("hit main 2.25"), yard.log);
		assertEquals(77.5, a.getOffset(true), 1e-9);
		assertEquals(77.5, b.getOffset(false), 1e-9);

		// A car that stops ahead is hit by the car behind that runs at the same velocity.
		TestYard other = new TestYard().started();
		RailCar behind = other.car(other.main, 55);
		RailCar ahead = other.car(other.main, 125);
		behind.go(true);
		ahead.go(true);
		other.run(2);
		ahead.stop();
		other.run(100);
		// By t = 2 the gap is still 45 (front 75, rear 120); once ahead stops it closes at 10 in
		// 4.5 more, so the hit comes at 6.5.
		assertEquals(List.of("hit main 6.5"), other.log);
	}

	@Test
	void callbacksFireAtTheOffsetAndWhereTheTrackCrossesTheLine() {
		RailCar car = yard.car(yard.main, 55);
		car.callbackAt(main, 100, "info");
		RailCar other = yard.car(yard.entry, 30);
		// The vertical line at x = 120 crosses main 20 from its start; other gets there because
		// the switch selects main at start.
		other.callbackAt(main, new ShapeLine(true, 120, 0, null, 0, 100, 1, 0));
		car.go(true);
		other.go(true);
		yard.run(100);

		List<String> callbacks = yard.log.stream().filter(s -> s.startsWith("callback")).collect(Collectors.toList());
		// car covers the 45 to offset 100 by 4.5; other travels 70 to the switch plus 20 along
		// main, 90 in all, so it arrives at 9.0 with null data.
		assertEquals(List.of("callback 100.0 info main 4.5", "callback 20.0 null main 9.0"), callbacks);

		ShapeLine far = new ShapeLine(true, 300, 0, null, 0, 100, 1, 0);
		far.setName("far");
		assertEquals("Cannot set callback: the track 'main' has no intersection with (or is parallel to) the line 'far'",
				assertThrows(RuntimeException.class, () -> other.callbackAt(main, far)).getMessage());
	}

	@Test
	void couplesAtEitherSideAndDecouples() {
		RailCar a = yard.car(yard.main, 55);
		// b's rear is at 55.05, 0.05 ahead of a's front.
		RailCar b = yard.car(yard.main, 80.05);
		a.couple(true);
		assertSame(b, a.getCoupledCar(true));
		assertSame(a, b.getCoupledCar(false));
		// Coupling closes the gap by moving both ends to meet halfway, at 55.025.
		assertEquals(55.025, a.getOffset(true), 1e-9);
		assertEquals(55.025, b.getOffset(false), 1e-9);

		a.go(true);
		assertTrue(b.isMoving());
		// Moving a also moves b, which leads in the direction of travel and so counts as first.
		assertTrue(b.isFirst());
		assertFalse(b.isLast());
		assertFalse(a.isFirst());
		assertTrue(a.isLast());
		a.stop();
		assertFalse(b.isMoving());

		a.decouple(true);
		assertNull(a.getCoupledCar(true));
		assertNull(b.getCoupledCar(false));
		b.couple(false);
		assertSame(a, b.getCoupledCar(false));
		assertSame(b, a.getCoupledCar(true));
	}

	@Test
	void refusesToCoupleWithoutANearCar() {
		RailCar a = yard.car(yard.main, 55);
		yard.car(yard.main, 100);

		assertEquals("Cannot couple: there is no car at this side",
				assertThrows(RuntimeException.class, () -> a.couple(false)).getMessage());
		// The other car's rear is at 75, 20 beyond a's front at 55, and behind a there is no car
		// at all.
		assertEquals("Cars cannot be coupled, the distance is too large: 20.0",
				assertThrows(RuntimeException.class, () -> a.couple(true)).getMessage());
		assertEquals("Cannot decouple: there is no car coupled at this side",
				assertThrows(RuntimeException.class, () -> a.decouple(true)).getMessage());
	}
}
