package com.xj.anylogic.libraries.railyard;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.ShapeOval;
import com.xj.anylogic.engine.presentation.ShapePolyLine;

import java.util.ArrayList;

/**
 * A yard as a model builds it: an entry track (length 100) ends at a switch where a main track
 * (length 150) and a branch track (length 100) start. It logs its callbacks with the model time.
 */
class TestYard extends RailYard<RailCar> {
	final ShapePolyLine entry = polyline("entry", 0, 50, 100, 0);
	final ShapePolyLine main = polyline("main", 100, 50, 150, 0);
	final ShapePolyLine branch = polyline("branch", 100, 50, 60, 80);
	final ShapeOval oval = new ShapeOval(true, 100, 50, 0, null, null, 5, 5, 1, 0);
	final ArrayList<String> log = new ArrayList<String>();
	RailCar clicked;

	TestYard() {
		super(new Engine(), null, null);
		oval.setName("switch");
		railYardShapes = new ShapeGroup(null, true, 0, 0, 0, entry, main, branch, oval);
		trackLineWidth = _trackLineWidth_DefaultValue_xjal();
		trackColorEmpty = _trackColorEmpty_DefaultValue_xjal();
		trackColorNonEmpty = _trackColorNonEmpty_DefaultValue_xjal();
		switchCircleColorIdle = _switchCircleColorIdle_DefaultValue_xjal();
		switchCircleColorBusy = _switchCircleColorBusy_DefaultValue_xjal();
		switchLineColor = _switchLineColor_DefaultValue_xjal();
		callAtSwitchForFirstCarOnly = _callAtSwitchForFirstCarOnly_DefaultValue_xjal();
	}

	/** The yard created and started, as the host does */
	TestYard started() {
		create();
		start();
		return this;
	}

	/** Adds a car of length 25 with its front at the offset, facing higher offsets */
	RailCar car(ShapePolyLine line, double front) {
		RailCar car = new RailCar();
		addCar(car, getTrack(line), front, true);
		return car;
	}

	void run(double until) {
		getEngine().run(until);
	}

	static ShapePolyLine polyline(String name, double x, double y, double dx, double dy) {
		ShapePolyLine line = new ShapePolyLine();
		line.setName(name);
		line.setPos(x, y);
		line.setNPoints(2);
		line.setPoint(1, dx, dy);
		return line;
	}

	private void log(String what, ShapePolyLine line) {
		log.add(what + " " + line.getName() + " " + round(getEngine().time()));
	}

	/** Rounded to 1e-6, so that the log reads alike whatever the rounding of the sums */
	static double round(double value) {
		return Math.round(value * 1e6) / 1e6;
	}

	public void onAtSwitch(RailCar car, Track track, ShapePolyLine polyline, Switch sw, ShapeOval sw_oval) {
		log("atSwitch", polyline);
	}

	public void onEnterTrack(RailCar car, Track track, ShapePolyLine polyline, Switch sw, ShapeOval sw_oval) {
		log("enter", polyline);
	}

	public void onExitTrack(RailCar car, Track track, ShapePolyLine polyline, Switch sw, ShapeOval sw_oval) {
		log("exit", polyline);
	}

	public void onExitYard(RailCar car, Track track, ShapePolyLine polyline) {
		log("exitYard", polyline);
	}

	public void onHit(RailCar car, boolean side, RailCar other, Track track, ShapePolyLine polyline) {
		log("hit", polyline);
	}

	public void onAtCallback(RailCar car, Track track, ShapePolyLine polyline, double distance, Object callbackData) {
		log("callback " + round(distance) + " " + callbackData, polyline);
	}

	public void onClickCar(RailCar car) {
		clicked = car;
	}
}
