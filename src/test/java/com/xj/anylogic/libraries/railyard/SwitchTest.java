/*
 * Runs cars through the test yard's one switch: a facing move onto the selected track, the option
 * that limits atSwitch to the first car, a trailing move that resets the switch, and the direct
 * controls with their errors. Every test starts from a fresh yard with main selected.
 */
package com.xj.anylogic.libraries.railyard;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class SwitchTest {
	private final TestYard yard = new TestYard().started();
	private final Track entry = yard.getTrack(yard.entry);
	private final Track main = yard.getTrack(yard.main);
	private final Track branch = yard.getTrack(yard.branch);
	private final Switch sw = yard.getSwitch(yard.oval);

	@Test
	void aTrainPassesTheSwitchOntoTheSelectedTrack() {
		sw.setSelectedTrack(branch);
		yard.addTrain(2, entry, 60, true).go(true);
		yard.run(5);
		// At t = 5 the head is 10 past the switch, so the switch is busy.
		assertEquals(yard.switchCircleColorBusy, yard.oval.getFillColor());
		assertEquals("Switch 'switch' cannot change its state while a car is over it",
				assertThrows(RuntimeException.class, () -> sw.setSelectedTrack(main)).getMessage());
		yard.run(9);

		// The head's front (60) reaches the switch at 4.0 and its rear (35) leaves entry at 6.5,
		// as the second car's front arrives; the second rear (10) leaves at 9.0.
		assertEquals(List.of("atSwitch entry 4.0", "enter branch 4.0", "exit entry 6.5",
				"atSwitch entry 6.5", "enter branch 6.5", "exit entry 9.0"), yard.log);
		assertEquals(yard.switchCircleColorIdle, yard.oval.getFillColor());
		assertEquals(yard.trackColorEmpty, yard.entry.getLineColor());
		assertEquals(yard.trackColorNonEmpty, yard.branch.getLineColor());
	}

	@Test
	void callsAtSwitchForTheFirstCarOnlyWhenAsked() {
		yard.set_callAtSwitchForFirstCarOnly(true);
		yard.addTrain(2, entry, 60, true).go(true);
		yard.run(9);

		// The times are the same with main selected, but only the head logs atSwitch.
		assertEquals(List.of("atSwitch entry 4.0", "enter main 4.0", "exit entry 6.5", "enter main 6.5", "exit entry 9.0"),
				yard.log);
	}

	@Test
	void aCarThroughATrailingPointSetsTheSwitch() {
		sw.setSelectedTrack(branch);
		yard.car(yard.main, 30).go(false);
		yard.run(100);

		assertSame(main, sw.getSelectedTrack());
		// The rear at 5, going back, reaches the switch at 0.5 and the front leaves main at 3.0,
		// then the car runs all 100 of entry and leaves at 13.0; coming from main sets the switch
		// to main.
		assertEquals(List.of("atSwitch main 0.5", "enter entry 0.5", "exit main 3.0", "exit entry 13.0",
				"exitYard entry 13.0"), yard.log);
	}

	@Test
	void switchControl() {
		sw.toggle();
		assertSame(branch, sw.getSelectedTrack());
		assertSame(branch, sw.nextTrack(entry));
		assertSame(entry, sw.nextTrack(main));
		// A click at (101, 51) falls within the oval at (100, 50) and toggles the switch back to
		// main.
		assertTrue(yard.railYardShapes.onClickAt(101, 51, false));
		assertSame(main, sw.getSelectedTrack());

		assertTrue(sw.isTrailingPoint(branch));
		assertFalse(sw.isTrailingPoint(entry));
		assertTrue(sw.trackStarts(main));
		assertFalse(sw.trackStarts(entry));

		// entry ends at the switch, so it cannot be selected, and a track of another yard is not
		// one of this switch's tracks.
		assertEquals("Switch 'switch' cannot set the track 'entry' as selected",
				assertThrows(RuntimeException.class, () -> sw.setSelectedTrack(entry)).getMessage());
		TestYard other = new TestYard().started();
		Track away = other.getTrack(other.main);
		assertEquals("nextTrack: the track main is not connected to the switch 'switch'",
				assertThrows(RuntimeException.class, () -> sw.nextTrack(away)).getMessage());
	}
}
