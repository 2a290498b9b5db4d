package com.xj.anylogic.libraries.railyard;

import com.xj.anylogic.engine.presentation.ShapePolyLine;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * A track of a rail yard: a polyline whose ends may lie at {@link Switch switches}.
 * Offsets along the track are counted from its first point.
 */
public class Track implements Serializable {
	RailYard yard;

	ShapePolyLine polyline;
	/** The straight pieces of the polyline, from its first point to its last */
	ArrayList<Segment> segments = new ArrayList<Segment>();
	/** The cars that occupy the track, in order of their position along it */
	LinkedList<RailCar> cars = new LinkedList<RailCar>();
	private double length;
	private Switch startSwitch;
	private Switch endSwitch;

	private static final long serialVersionUID = 1L;

	Track(RailYard yard, ShapePolyLine polyline) {
		this.yard = yard;
		this.polyline = polyline;
		polyline.setLineColor(yard.trackColorEmpty);
		polyline.setLineWidth(yard.trackLineWidth);
		// The points are offsets from the polyline position, so the segments are taken in the
		// coordinates of the polyline's group.
		for (int i = 1; i < polyline.getNPoints(); i++) {
			Segment seg = new Segment();
			seg.x1 = polyline.getX() + polyline.getPointDx(i - 1);
			seg.y1 = polyline.getY() + polyline.getPointDy(i - 1);
			seg.x2 = polyline.getX() + polyline.getPointDx(i);
			seg.y2 = polyline.getY() + polyline.getPointDy(i);
			seg.offset = length;
			length += seg.length();
			segments.add(seg);
		}
	}

	/**
	 * Return the length of the track.
	 */
	public double getLength() {
		return length;
	}

	/**
	 * Return a reference to the polyline shape representing the track.
	 */
	public ShapePolyLine getPolyline() {
		return polyline;
	}

	/**
	 * Return the switch at the last point of the track (atEnd = true) or at its first point
	 * (atEnd = false), or null if the track ends in no switch there.
	 */
	public Switch getSwitch(boolean atEnd) {
		return atEnd ? endSwitch : startSwitch;
	}

	final void setSwitch(boolean atEnd, Switch sw) {
		if (atEnd)
			endSwitch = sw;
		else
			startSwitch = sw;
	}

	/**
	 * Make the track line bold and red colored.
	 * To be used if an error arises related to the track.
	 */
	public void highlight() {
		polyline.setLineStyle(0);
		polyline.setLineWidth(3);
		polyline.setLineColor(UtilitiesColor.red);
	}

	/**
	 * Stores into point the coordinates of the given offset along the track.
	 */
	final void getPoint(double offset, RailYard.Point point) {
		// The last segment also takes an offset beyond the track end.
		int i = 0;
		while (i < segments.size() - 1 && segments.get(i + 1).offset <= offset)
			i++;
		Segment seg = segments.get(i);
		double k = (offset - seg.offset) / seg.length();
		point.x = seg.x1 + k * (seg.x2 - seg.x1);
		point.y = seg.y1 + k * (seg.y2 - seg.y1);
	}

	/**
	 * Return the lowest (start = true) or the highest (start = false) offset that the car
	 * covers on this track.
	 */
	final double carOffset(RailCar car, boolean start) {
		double low, high;
		if (car.ends[0].track == this && car.ends[1].track == this) {
			low = Math.min(car.offset(0), car.offset(1));
			high = Math.max(car.offset(0), car.offset(1));
		} else {
			// Only one end is on this track; the body runs from it to the track start or end. As
			// place() lays a car, the body of a front end with orientation true (or of a rear end
			// with orientation false) lies toward lower offsets.
			int i = car.ends[0].track == this ? 0 : 1;
			boolean bodyBelow = (i == 0) == car.ends[i].orientation;
			low = bodyBelow ? 0 : car.offset(i);
			high = bodyBelow ? car.offset(i) : length;
		}
		return start ? low : high;
	}

	/**
	 * Finds the car, other than self, whose end on this track lies nearest from the offset, at it
	 * or beyond it in the direction (true: toward higher offsets). Fills the contact and returns
	 * the car, or returns null if there is none.
	 */
	final RailCar findCar(double offset, boolean direction, RailCar.Contact contact, RailCar self) {
		RailCar found = null;
		for (RailCar car : cars) {
			if (car == self)
				continue;
			for (int i = 0; i < 2; i++) {
				if (car.ends[i].track != this)
					continue;
				double distance = direction ? car.offset(i) - offset : offset - car.offset(i);
				if (distance >= 0 && (found == null || distance < contact.distance)) {
					found = car;
					contact.car = car;
					contact.end = i;
					contact.distance = distance;
				}
			}
		}
		return found;
	}

	/**
	 * Takes the car off the track; an empty track gets its empty color again.
	 */
	final void removeCar(RailCar car) {
		cars.remove(car);
		if (cars.isEmpty())
			polyline.setLineColor(yard.trackColorEmpty);
	}

	/** A straight piece of the track */
	static final class Segment implements Serializable {

		private static final long serialVersionUID = 1L;

		double x1;
		double y1;
		double x2;
		double y2;
		/** The offset of the segment start from the track start */
		double offset;

		double length() {
			return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
		}
	}
}
