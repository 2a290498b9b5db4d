package com.xj.anylogic.libraries.railyard;

import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.ShapeLine;
import com.xj.anylogic.engine.presentation.UtilitiesColor;
import com.xj.anylogic.engine.presentation.UtilitiesDrawing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.Serializable;
import java.util.ListIterator;

/**
 * An AnyLogic rail car that fits into a rail yard.
 * 
 * <h3>Properties</h3>
 * 
 * <table border=1>
 * <tr>
 * <th>Name</th>
 * <th>Java type</th>
 * <th>Access</th>
 * <th>Notes</th>
 * </tr>
 * <tr>
 * <td>length</td>
 * <td>double</td>
 * <td>read-only</td>
 * <td>specified via the constructor parameter</td>
 * </tr>
 * <tr>
 * <td>yard</td>
 * <td>RailYard</td>
 * <td>read-only</td>
 * <td><code>null</code> until placed on the track; after that points to the containing rail yard</td>
 * </tr>
 * <tr>
 * <td>velocity</td>
 * <td>double</td>
 * <td>read-write</td>
 * <td>a car velocity cannot be negative (an error is reported when this condition is violated);
 * when set for a car in a rail yard, the velocity is propagated to all the coupled cars; a moving
 * car set to a zero velocity stays stopped</td>
 * </tr>
 * <tr>
 * <td>color</td>
 * <td>java.awt.Color</td>
 * <td>read-write</td>
 * <td>the default value is a color computed using the car hash code</td>
 * </tr>
 * <tr>
 * <td>highlighted</td>
 * <td>boolean</td>
 * <td>read-write</td>
 * <td>when highlighted, the car shape is marked by the red circle</td>
 * </tr>
 * <tr>
 * <td>moving</td>
 * <td>boolean</td>
 * <td>read-only</td>
 * <td><code>true</code> while the car moves</td>
 * </tr>
 * <tr>
 * <td>forward</td>
 * <td>boolean</td>
 * <td>read-only</td>
 * <td>set to <code>true</code>/<code>false</code> when a car starts moving in forward/backward
 * direction</td>
 * </tr>
 * <tr>
 * <td>ends</td>
 * <td>RailCar.End[]</td>
 * <td>read-only</td>
 * <td>the front and rear ends of the car</td>
 * </tr>
 * <tr>
 * <td>contact</td>
 * <td>RailCar.Contact</td>
 * <td>read-only</td>
 * <td>the result of the last search for a neighbouring car</td>
 * </tr>
 * <tr>
 * <td>callbackTrack</td>
 * <td>Track</td>
 * <td>read-only</td>
 * <td><code>null</code> when no callback is set</td>
 * </tr>
 * <tr>
 * <td>callbackOffset</td>
 * <td>double</td>
 * <td>read-only</td>
 * <td>offset along the <code>callbackTrack</code> where the callback is set</td>
 * </tr>
 * <tr>
 * <td>callbackInfo</td>
 * <td>Object</td>
 * <td>read-only</td>
 * <td>the user information object passed via <code>callbackAt</code> for later use in the
 * callback (see {@link RailYard#onAtCallback})</td>
 * </tr>
 * <tr>
 * <td>callbackEvent</td>
 * <td>RailYard.CarAtCallback</td>
 * <td>read-only</td>
 * <td><code>null</code> when the callback is not scheduled or is cancelled</td>
 * </tr>
 * <tr>
 * <td>hitEvent</td>
 * <td>RailYard.CarHitsCar</td>
 * <td>read-only</td>
 * <td><code>null</code> when the collision is not scheduled or is cancelled</td>
 * </tr>
 * </table>
 *
 */
public class RailCar
        implements Serializable {

	// --- public ---

	/**
	 * Creates a rail car. The constructor does not place the car on a track.
	 *
	 * @param length
	 *            the car length
	 */
	public RailCar(double length) {
		this.length = length;
		velocity = 10;

		color = UtilitiesColor.spectrumColor(hashCode(), 10);
	}

	/**
	 * Creates a rail car with length 25. The constructor does not place the car on a track.
	 */
	public RailCar() {
		this(25);
	}

	// --- Control methods ---

	/**
	 * Stops the car, if it was moving. Coupled cars stop as well.
	 * <p/>
	 * The method does nothing for a car that has stopped.
	 * <p/>
	 * When this method is called while a car exits a rail yard, an error is reported.
	 */
	public void stop() {
		if (yard == null)
			fail("Cannot stop a car that is not in a rail yard");

		if (!moving)
			return;

		for (int i = 0; i < 2; i++) {
			// Only the yard-exit path in advance() leaves an end without an exit event while the
			// car still counts as moving.
			if (ends[i].event == null)
				fail("You cannot stop the car while it is exiting the yard");
			// The current offset has to be captured before the event is reset, because offset(i)
			// derives it from that event's remaining time.
			ends[i].offset = offset(i);
			ends[i].event.reset();
			ends[i].event = null;
		}
		// Cleared only after the offsets are frozen, since offset() reads this flag. It is also
		// cleared before the coupled cars are stopped, so their recursive stop() calls return at
		// once when they reach this car again.
		moving = false;

		if (hitEvent != null) {
			hitEvent.reset();
			hitEvent = null;
		}

		if (callbackEvent != null) {
			callbackEvent.reset();
			callbackEvent = null;
		}

		/* Reschedule the collision of the neighbouring cars at the free ends */
		for (int i = 0; i < 2; i++) {
			if (ends[i].coupled == null) {
				Track track = ends[i].track;
				boolean direction = i == 0 ? ends[i].orientation : !ends[i].orientation;
				RailCar car = track.findCar(ends[i].offset, direction, contact, this);
				if (car != null)
					car.scheduleHit();
			}
		}

		/* Now stop all coupled cars */
		for (int i = 0; i < 2; i++) {
			if (ends[i].coupled != null) {
				ends[i].coupled.stop();
			}
		}
	}

	/**
	 * Makes the car move forward (backward), if it is not already moving. If it is coupled, the
	 * coupled cars move as well. If there is an obstacle in front of the moving car's leading end,
	 * the collision event is scheduled.
	 * <p>
	 * The method does nothing to the car that is already moving in the required direction.
	 * <p/>
	 * When a car is moving in the opposite direction when a <code>go</code> method is called, it
	 * is stopped first.
	 *
	 * @param forward
	 *            the direction
	 */
	public void go(boolean forward) {
		if (yard == null)
			fail("Cannot move a car that is not in a rail yard");

		if (moving && getDirection() == forward)
			return;

		// Travel times divide by velocity, so a zero velocity is rejected.
		if (velocity <= 0)
			fail("A car can only go when its velocity is > 0");

		// Freezes the offsets and cancels the old events when the car runs the other way. It does
		// nothing for a stopped car.
		stop();

		this.forward = forward;

		/* Schedule the exit of each end from its current track */
		for (int i = 0; i < 2; i++) {
			// The distance left on the track in the direction of travel. Example: track 100,
			// offset 30, moving forward gives 70, and at velocity 10 the exit is in 7. Negative
			// distances are clamped to 0 so an exit is never scheduled in the past.
			double s = forwardOnTrack(i) ? ends[i].track.getLength() - ends[i].offset : ends[i].offset;
			double dt = Utilities.limitMin(0, s) / velocity;
			ends[i].event = yard.create_CarLeavesTrack(dt, this, i);
		}

		// Set only after both exit events exist, because scheduleHit() returns early unless the
		// car is moving and its leading end has an exit event. It is also set before the coupled
		// cars are started, so their recursive go() calls stop at this car.
		moving = true;

		int leadEnd = forward ? 0 : 1;
		if (ends[leadEnd].coupled == null)
			scheduleHit();

		int trailEnd = (leadEnd + 1) % 2;
		// The neighbour behind the trailing end now faces a receding obstacle, so its hit time is
		// recomputed.
		if (ends[trailEnd].coupled == null) {
			Track track = ends[trailEnd].track;
			RailCar car = track.findCar(ends[trailEnd].offset, !forwardOnTrack(trailEnd), contact, this);
			if (car != null)
				car.scheduleHit();
		}

		scheduleCallback();

		/* Now start all coupled cars */
		for (int i = 0; i < 2; i++) {
			if (ends[i].coupled != null) {
				// When the coupling joins equal ends (front to front or rear to rear), the coupled
				// car faces the other way and must run in the opposite direction to keep the pair
				// moving together.
				boolean direction = ends[i].coupledEnd == i ? !forward : forward;
				ends[i].coupled.go(direction);
			}
		}
	}

	/**
	 * Sets the car callback that fires when the car reaches a specified offset (otherwise, the
	 * method does the same as {@link #callbackAt(Track, ShapeLine)}).
	 *
	 * @param track
	 *     the track along which the callback is set
	 * @param offset
	 *     the offset on the track where the callback fires
	 * @param info
	 *     any object that is to be passed as the <code>info</code> parameter to the
	 *     {@link RailYard#onAtCallback onAtCallback()} callback method
	 */
	public void callbackAt(Track track, double offset, Object info) {
		if (yard == null)
			fail("Cannot set callback for a car that is not in a rail yard");
		if (callbackEvent != null) {
			callbackEvent.reset();
			callbackEvent = null;
		}

		callbackTrack = track;
		callbackOffset = offset;
		callbackInfo = info;

		scheduleCallback();
	}

	/**
	 * Sets the car callback that fires when the car reaches a specified offset (otherwise, the
	 * method does the same as {@link #callbackAt(Track, ShapeLine)}), with the <code>info</code>
	 * parameter set to <code>null</code>.
	 *
	 * @param track
	 *     the track along which the callback is set
	 * @param offset
	 *     the offset on the track where the callback fires
	 */
	public void callbackAt(Track track, double offset) {
		callbackAt(track, offset, null);
	}

	/**
	 * Sets the car callback that fires when the car reaches the point where the track intersects
	 * the provided line. An error is reported if the track has no intersection with the line.
	 * 
	 * @param track
	 *     the track along which the callback is set
	 * @param lineCrossing
	 *     the line to be crossed in order for the callback to fire
	 * @param info
	 *     any object that is to be passed as the <code>info</code> parameter to the
	 *     {@link RailYard#onAtCallback onAtCallback()} callback method
	 */
	public void callbackAt(Track track, ShapeLine lineCrossing, Object info) {
		/* Find the crossing point */
		/* The line coordinates in the polyline coordinate system */
		ShapeGroup group = track.getPolyline().getGroup();
		// The line is shifted into the polyline group's coordinate system.
		double x1 = lineCrossing.getX() - group.getX();
		double y1 = lineCrossing.getY() - group.getY();
		double x2 = x1 + lineCrossing.getDx();
		double y2 = y1 + lineCrossing.getDy();
		RailYard.Point point = new RailYard.Point();
		// -1 marks "no crossing", since every valid offset is 0 or more. The first crossed segment
		// wins.
		double offset = -1;
		for (Track.Segment seg : track.segments) {
			if (RailYard.intersectSegments(point, x1, y1, x2, y2, seg.x1, seg.y1, seg.x2, seg.y2) != null) {
				double dx = point.x - seg.x1, dy = point.y - seg.y1;
				offset = seg.offset + Math.sqrt(dx * dx + dy * dy);
				break;
			}
		}

		if (offset < 0) {
			track.highlight();
			fail("Cannot set callback: the track '" + track.getPolyline().getName() + "' has no intersection with (or is parallel to) the line '" + lineCrossing.getName() + "'");
		}

		callbackAt(track, offset, info);
	}

	/**
	 * Sets the car callback that fires when the car crosses the provided line (otherwise, the
	 * method does the same as {@link #callbackAt(Track, ShapeLine, Object)}), with the
	 * <code>info</code> parameter set to <code>null</code>.
	 *
	 * @param track
	 *     the track along which the callback is set
	 * @param lineCrossing
	 *     the line to be crossed in order for the callback to fire
	 */
	public void callbackAt(Track track, ShapeLine lineCrossing) {
		callbackAt(track, lineCrossing, null);
	}

	/**
	 * Couples this stationary car at a specified side with the nearest stationary car at this
	 * side. An error is reported if there is no such car, if either car is moving, or if the
	 * distance between the cars exceeds 0.1. The coupled ends are moved to meet in the middle.
	 *
	 * @param frontSide
	 *     <code>true</code> to couple at a front side, and <code>false</code> to couple at a
	 *     rear side
	 */
	public void couple(boolean frontSide) {
		if (yard == null)
			fail("Cannot couple a car that is not in a rail yard");

		if (moving)
			fail("Coupling cannot be perfromed for a moving car");

		int sideNo = frontSide ? 0 : 1;
		if (ends[sideNo].coupled != null)
			fail("Cannot couple: already coupled at this side");

		Track track = ends[sideNo].track;
		boolean direction = sideNo == 0 ? ends[0].orientation : !ends[1].orientation;

		RailCar car = track.findCar(ends[sideNo].offset, direction, contact, this);
		if (car == null)
			fail("Cannot couple: there is no car at this side");
		if (car.moving)
			fail("Coupling cannot be perfromed with a moving car");
		// Couplings are allowed only across a gap of at most 0.1.
		if (contact.distance > 0.1)
			fail("Cars cannot be coupled, the distance is too large: " + contact.distance);

		/* Gently put the cars one on top of each other */
		double newOffset = (ends[sideNo].offset + car.ends[contact.end].offset) / 2;
		ends[sideNo].offset = newOffset;
		car.ends[contact.end].offset = newOffset;

		ends[sideNo].coupled = car;
		ends[sideNo].coupledEnd = contact.end;
		car.ends[contact.end].coupled = this;
		car.ends[contact.end].coupledEnd = sideNo;

		propagateVelocity();
	}

	/**
	 * Decouples the car from another car at the desired side.
	 *
	 * @param frontSide
	 *     <code>true</code> to decouple from a front side, and <code>false</code> to decouple from a
	 *     rear side
	 */
	public void decouple(boolean frontSide) {
		if (yard == null)
			fail("Cannot couple a car that is not in a rail yard");

		int sideNo = frontSide ? 0 : 1;

		RailCar car = ends[sideNo].coupled;
		if (car == null)
			fail("Cannot decouple: there is no car coupled at this side");

		ends[sideNo].coupled = null;
		// Both sides of the coupling are cleared. coupledEnd keeps its old value and means nothing
		// while coupled is null.
		car.ends[ends[sideNo].coupledEnd].coupled = null;
	}

	/**
	 * Retrieves the reference to the coupled car at a specified side or retrieves <code>null</code>
	 * if there is no coupled car at this side.
	 *
	 * @param frontSide
	 *     <code>true</code> for the front side, and <code>false</code> for the rear side
	 */
	public RailCar getCoupledCar(boolean frontSide) {
		return ends[frontSide ? 0 : 1].coupled;
	}

	/**
	 * Retrieves the direction of a car movement. The value is set to <code>true</code>/<code>false</code>
	 * when a car starts moving in forward/backward direction (and not upon stopping).
	 *
	 * @return the car direction
	 */
	public boolean getDirection() {
		return forward;
	}

    /**
     * Returns true if there is no car coupled to the front of this car
     * 
     * @return true if first, false otherwise
     */
    public boolean isFirst() {
        // getDirection() keeps the last direction after stopping, so this still answers for a
        // stopped car.
        if (getCoupledCar(getDirection()) == null)
            return true;
        else
            return false;
    }

    /**
     * Returns true if there is no car coupled to the rear of this car
     * 
     * @return true if last, false otherwise
     */
    public boolean isLast() {
        if (getCoupledCar(!getDirection()) == null)
            return true;
        else
            return false;
    }

	// --- Accessors and mutators ---

	/**
	 * Retrieves the car velocity.
	 *
	 * @return the velocity
	 */
	public double getVelocity() {
		return velocity;
	}

	/**
	 * Set the car velocity. An error is reported if the velocity is negative.
	 *
	 * @param velocity
	 *     the new velocity
	 */
	public void setVelocity(double velocity) {
		if (velocity == this.velocity)
			return;
		if (velocity < 0)
			fail("Car velocity cannot be negative");

		/* The car is not on the track */
		if (yard == null) {
			this.velocity = velocity;
			return;
		}

		// The car is stopped under the old velocity so the derived offsets stay right. It restarts
		// under the new velocity only if it was moving and the new velocity is above 0.
		boolean wasMoving = moving;
		stop();

		this.velocity = velocity;
		propagateVelocity();

		if (velocity > 0 && wasMoving)
			go(forward);
	}

	/**
	 * Retrieves the track that the car occupies by a specific end.
	 */
	public Track getTrack(boolean frontSide) {
		return ends[frontSide ? 0 : 1].track;
	}

	/**
	 * Retrieves the offset from the start of the track the car occupies by a specific end.
	 */
	public double getOffset(boolean frontSide) {
		return offset(frontSide ? 0 : 1);
	}

	/**
	 * Retrieves the orientation of a specific car end on its track.
	 * 
	 * @param frontSide
	 *            <code>true</code> for the front end, <code>false</code> for the rear end
	 *
	 * @return the orientation
	 */
	public boolean getOrientation(boolean frontSide) {
		return ends[frontSide ? 0 : 1].orientation;
	}

	/**
	 * Return true if the car end is forward on the track, false if backward.
	 *
	 * @param frontSide
	 *     <code>true</code> for the front end, <code>false</code> for the rear end
	 */
	public boolean isForwardOnTrack(boolean frontSide) {
		return forwardOnTrack(frontSide ? 0 : 1);
	}

	/**
	 * Returns <code>true</code> when the car is moving, <code>false</code> otherwise.
	 */
	public boolean isMoving() {
		return moving;
	}

	/**
	 * Retrieves x-coordinate of the specified car end.
	 *
	 * @return the x-coordinate
	 */
	public double getX(boolean frontSide) {
		RailYard.Point point = new RailYard.Point();
		ends[frontSide ? 0 : 1].track.getPoint(offset(frontSide ? 0 : 1), point);
		return point.x;
	}

	/**
	 * Retrieves y-coordinate of the specified car end.
	 *
	 * @return the y-coordinate
	 */
	public double getY(boolean frontSide) {
		RailYard.Point point = new RailYard.Point();
		ends[frontSide ? 0 : 1].track.getPoint(offset(frontSide ? 0 : 1), point);
		return point.y;
	}

	/**
	 * Retrieves the car length.
	 *
	 * @return the length
	 */
	public double getLength() {
		return length;
	}

	/**
	 * Sets the car color.
	 *
	 * @param color
	 *     the new color
	 */
	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Retrieves the car color.
	 *
	 * @return the color
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * Highlights the car.
	 *
	 * @param on
	 *     <code>true</code> to highlight the car, <code>false</code> to hide highlighting
	 */
	public void highlight(boolean on) {
		highlighted = on;
	}

	/**
	 * Returns <code>true</code>, if the car is highlighted.
	 *
	 * @return <code>true</code>, if highlighted
	 */
	public boolean isHighlighed() {
		return highlighted;
	}

	/**
	 * Retrieves a string representation of the car and certain useful debug information.
	 * 
	 * @return the string
	 */
	public String toString() {
		String s = "Car " + hashCode() + "\n";
		s += "Velocity: " + velocity + "\n";
		s += "Moving:   " + moving + "\n";
		s += "Forward:  " + forward + "\n";
		/* A car not yet placed on a track has no ends */
		if (ends == null)
			return s;

		s += "Front:\n";
		s += "  Track:  " + ends[0].track.hashCode() + " (" + ends[0].track.getPolyline().getName() + ")" + "\n";
		s += "  Offset: " + offset(0) + "\n";
		s += "  Event:  " + (ends[0].event != null ? ends[0].event.getRest() : "null") + "\n";
		s += "  Orient: " + ends[0].orientation + "\n";
		s += "  Cplcar: " + (ends[0].coupled == null ? "null" : ends[0].coupled.hashCode()) + "\n";
		s += "  Cplsid: " + ends[0].coupledEnd + "\n";

		s += "Rear:\n";
		s += "  Track:  " + ends[1].track.hashCode() + " (" + ends[1].track.getPolyline().getName() + ")" + "\n";
		s += "  Offset: " + offset(1) + "\n";
		s += "  Event:  " + (ends[1].event != null ? ends[1].event.getRest() : "null") + "\n";
		s += "  Orient: " + ends[1].orientation + "\n";
		s += "  Cplcar: " + (ends[1].coupled == null ? "null" : ends[1].coupled.hashCode()) + "\n";
		s += "  Cplsid: " + ends[1].coupledEnd + "\n";

		s += "Hit event: " + (hitEvent != null ? hitEvent.getRest() : "null") + "\n";

		if (callbackTrack != null) {
			s += "Callback at:" + "\n";
			s += "  Track: " + callbackTrack.hashCode() + " (" + callbackTrack.getPolyline().getName() + ")" + "\n";
			s += "  Offset: " + callbackOffset + "\n";
			s += "  Info: " + callbackInfo + "\n";
			s += "  Event: " + (callbackEvent != null ? callbackEvent.getRest() : "null");
		}

		return s;
	}

	// --- Package accessible methods ---

	/**
	 * Places the car on a track of the given rail yard.
	 */
	final void place(RailYard railYard, Track track, double offset, boolean orientation) {
		yard = railYard;

		ends = new End[2];

		/* Place the front end at the given offset */
		ends[0] = new End();
		ends[0].track = track;
		ends[0].offset = offset;
		ends[0].orientation = orientation;

		ends[1] = new End();
		/* Place the rear end one car length away from the front end */
		ends[1].track = track;
		// The rear end lies one car length behind the front, against the orientation. Example:
		// offset 60, length 25, orientation true puts the rear at 35.
		ends[1].offset = offset + (orientation ? -length : length);
		ends[1].orientation = orientation;

		if (ends[0].offset < 0 || track.getLength() < ends[0].offset || ends[1].offset < 0 || track.getLength() < ends[1].offset)
			railYard.error("The car being created must fully be on one track");

		moving = false;

		double carStart = orientation ? offset - length : offset;
		double carEnd = orientation ? offset : offset + length;

		/* The car must not overlap other cars on the track */
		ListIterator<RailCar> ci = track.cars.listIterator();
		while (ci.hasNext()) {
			RailCar car = ci.next();
			double cs = track.carOffset(car, true);
			double ce = track.carOffset(car, false);
			if (carEnd < cs + 0.001) {
				// Steps back so add() inserts this car before that car. If the scan reaches the
				// end of the list, the car is appended.
				ci.previous();
				break;
			}
			// Any earlier car whose span reaches this car's start, within 0.001, overlaps it.
			if (!(ce - 0.001 < carStart)) {
				track.highlight();
				track.yard.error("The car being added on the track '" + track.polyline.getName() + "' intersects with another car");
			}
		}
		/* Adding the car to the track */
		ci.add(this);

		track.polyline.setLineColor(track.yard.trackColorNonEmpty);

		contact = new Contact();
	}

	// --- Embedable internal code ---

	RailYard yard;

	double length;
	private double velocity;
	/** The car color */
	Color color;
	/** Whether the car is highlighted */
	boolean highlighted = false;

	/**
	 * The front (index 0) and rear (index 1) ends of the car.
	 */
	End ends[];
	/** Indicates if the car is moving */
	boolean moving;
	/** Indicates the direction of car movement */
	boolean forward;

	/** The event corresponding to the collision of this car with an obstacle */
	RailYard.CarHitsCar hitEvent;
	/** The track along which the callback is defined */
	Track callbackTrack;
	/** The offset from the start of the track the callback is defined */
	double callbackOffset;
	/** Information provided by the user at the callback set time */
	Object callbackInfo;
	/** The event corresponding to the callback triggering */
	RailYard.CarAtCallback callbackEvent;

	/** Information about the requested contact with a car */
	Contact contact;

	/**
	 * The serial version ID.
	 */
	private static final long serialVersionUID = 1L;

	// --- The embedded classes ---
	
	/** Information about the requested contact with a car */
	static final class Contact
	        implements Serializable {
		/** The car found for the contact */
		RailCar car;
		/** The index of the corresponding end of the car */
		int end;
		/** Distance to car */
		double distance;

		/**
		 * The serial version ID.
		 */
		private static final long serialVersionUID = 1L;
	}

	/** The information about a track occupation by a car end */
	static final class End
	        implements Serializable {
		/** The current track that the car occupies at the corresponding end */
		Track track;
		/** The offset along the track */
		double offset;
		/** An orientation of a car */
		boolean orientation;
		/** The car coupled at this end */
		RailCar coupled;
		/** The end of the coupled car that this end is coupled to */
		int coupledEnd;
		/** The event of a car exit from the related track */
		RailYard.CarLeavesTrack event;

		/**
		 * The serial version ID.
		 */
		private static final long serialVersionUID = 1L;
	}

	// === The embedable methods ===
	
	/**
	 * Draws itself.
	 */
	final void draw(Graphics2D g, double width) {
		int w = (int) width;
		/* The car main body */
		g.setColor(color);
		// The body runs from x = 0 at the rear to w at the front; the knobs below mark the coupled
		// ends.
		g.fillRoundRect(1, -3, w - 2, 6, 5, 5);
		/* A black mark near the front end */
		g.setColor(UtilitiesColor.black);
		g.fillOval(w - 6, -1, 2, 2);
		/* Coupling knobs: black rectangles */
		g.setColor(UtilitiesColor.black);
		if (ends[0].coupled != null) {
			g.setColor(UtilitiesColor.black);
			g.fillRect(w - 2, -1, 3, 2);
		}
		if (ends[1].coupled != null) {
			g.setColor(UtilitiesColor.black);
			g.fillRect(-1, -1, 3, 2);
		}

		if (highlighted) {
			g.setColor(UtilitiesColor.red);
			g.setStroke(UtilitiesDrawing.getDefaultStroke());
			g.drawOval(0, -(int) (width / 2), w, w);
		}
	}

	/**
	 * Schedules collision of this car with an obstacle.
	 */
	private void scheduleHit() {
		// Any earlier hit event is always cancelled, even when no new one follows.
		if (hitEvent != null) {
			hitEvent.reset();
			hitEvent = null;
		}

		if (!moving)
			return;

		int sideNo = forward ? 0 : 1;
		Track track = ends[sideNo].track;
		double offset = offset(sideNo);
		boolean direction = forwardOnTrack(sideNo);

		/* Without an exit event there is nothing to compare the collision time with */
		if (ends[sideNo].event == null)
			return;
		double exit = ends[sideNo].event.getRest();

		RailCar car = track.findCar(offset, direction, contact, this);
		if (car == null)
			return;

		/* Closing speed of this car and the obstacle */
		double vf = moving ? velocity : 0;
		// The obstacle's velocity counts as positive when its end moves the same way along the
		// track, and negative when it comes toward this car.
		double vr = car.moving ? (car.forwardOnTrack(contact.end) == direction ? 1 : -1) * car.velocity : 0;
		// The closing speed. Example: 10 against an obstacle moving 4 the same way gives 6, and a
		// gap of 30 gives t = 5. If the closing speed is zero or negative, no hit is scheduled.
		double v = vf - vr;
		if (v > 0) {
			double t = contact.distance / v;
			// A hit after the leading end leaves its track is skipped; it is scheduled again from
			// advance() when the end enters the next track.
			if (t < exit)
				hitEvent = yard.create_CarHitsCar(t, this, sideNo, car, contact.end);
		}
	}

	/** Schedules the car callback */
	private void scheduleCallback() {
		if (!moving)
			return;

		int sideNo = forward ? 0 : 1;
		if (ends[sideNo].track == callbackTrack) {
			double offset = offset(sideNo);
			double distance = callbackOffset - offset;
			// Fires only if the callback point lies ahead of the leading end. Example: callback at
			// 80, end at 50 moving forward, velocity 10 gives 3. An existing callback event is not
			// cancelled here; callers do that first.
			if ((forwardOnTrack(sideNo) && distance > 0) || (!forwardOnTrack(sideNo) && distance < 0)) {
				callbackEvent = yard.create_CarAtCallback(Math.abs(distance) / velocity, this);
			}
		}
	}

	/**
	 * Cascadingly propagates the velocity to all coupled cars.
	 */
	private void propagateVelocity() {
		/* Set the velocities to all coupled cars */
		for (int i = 0; i < 2; i++) {
			int carEnd = ends[i].coupledEnd;
			int otherEnd;
			// Walks each coupled chain outward. It enters a car at carEnd, leaves it through the
			// opposite end, and continues to the car coupled there. A chain that loops back on
			// itself would never end.
			for (RailCar car = ends[i].coupled; car != null; car = car.ends[otherEnd].coupled) {
				car.velocity = velocity;
				otherEnd = (carEnd + 1) % 2;
				carEnd = car.ends[otherEnd].coupledEnd;
			}
		}
	}

	/**
	 * Highlights the car and reports an error.
	 */
	private void fail(String message) {
		highlight(true);
		/* A car that is not in a rail yard has no yard to report to */
		if (yard == null)
			throw new RuntimeException(message);
		yard.error(message);
	}

	/** Position on a track */
	final double offset(int end) {
		// While moving, the stored offset is stale, so the position is derived from the time left
		// until this end leaves its track. Example: track length 100, velocity 10, 3 time units
		// left gives 30 from the exit, so offset 70 when moving forward on the track and 30 when
		// moving backward.
		if (moving && ends[end].event != null) {
			final double rest = ends[end].event.getRest();
			final double offset = rest * velocity;
			if (forwardOnTrack(end))
				return ends[end].track.getLength() - offset;
			else
				return offset;
		} else
			return ends[end].offset;
	}

	/** Return true if the car end is forward on the track, false if backward. */
	private boolean forwardOnTrack(int end) {
		// The end moves toward larger offsets exactly when its orientation and the car direction
		// agree: true with true, or false with false.
		if (ends[end].orientation)
			return forward;
		else
		return !forward;
	}

	/**
	 * Advances a car end to the next track. The method is called when an event signalling that the
	 * car end leaves its current track is triggered.
	 * <p>
	 * If there is a switch at the end of the track, the end moves to the next track and a new exit
	 * event is scheduled; otherwise the car leaves the yard once both of its ends have left.
	 */
	final void advance(int end) {
		double period;
		/* Indicates if a car enters a next track, false if it exits a current one */
		boolean enter;

		ends[end].event = null;
		// The leading end enters the next track and the trailing end leaves the current one.
		enter = getDirection() && end == 0 || !getDirection() && end == 1;

		Track nextTrack, track = ends[end].track;
		Switch sw = track.getSwitch(forwardOnTrack(end));

		/* There is a switch at the side */
		if (sw != null) {
			// Entering through the trailing point forces the switch to route toward the track the
			// car comes from.
			if (enter && sw.isTrailingPoint(track))
				sw.setSelectedTrack(track);
			/* Notify a driver */
			if (enter && (!yard.callAtSwitchForFirstCarOnly || isFirst())) {
				yard.onAtSwitch(this, track, track.getPolyline(), sw, sw.getOval());
			}

			nextTrack = sw.nextTrack(track);
			/* Move the end to the next track */
			ends[end].track = nextTrack;

			// The end starts at offset 0 when the next track begins at this switch, and otherwise
			// at its far end. The orientation flips whenever this changes the end's direction
			// along the track.
			boolean forwardOnNextTrack = sw.trackStarts(nextTrack);
			if (forwardOnNextTrack != forwardOnTrack(end))
				ends[end].orientation = !ends[end].orientation;
			/* Place the end at the start or the end of the next track */
			ends[end].offset = forwardOnNextTrack ? 0 : nextTrack.getLength();

			// The end starts at a track edge, so it crosses the whole track. Example: 120 / 10 =
			// 12.
			period = nextTrack.getLength() / velocity;
			/* Schedule leaving the next track */
			ends[end].event = yard.create_CarLeavesTrack(period, this, end);

			/* If the car enters the track */
			if (enter) {
				/* Seize the switch */
				if (sw.car != null) {
					sw.highlight();
					sw.railYard.error("The switch '" + sw.oval.getName() + "' cannot be seized: another car is over it");
				}
				// The leading end seizes the switch and the trailing end releases it below. A
				// second car entering while the switch is seized is reported as an error.
				sw.car = this;
				sw.oval.setFillColor(sw.railYard.switchCircleColorBusy);

				/* Add the car to the track */
				// Entering at offset 0 makes this car the lowest on the track, so it goes first in
				// the track list, which place() keeps ordered by position.
				if (forwardOnNextTrack)
					nextTrack.cars.addFirst(this);
				else
					nextTrack.cars.addLast(this);
				nextTrack.polyline.setLineColor(nextTrack.yard.trackColorNonEmpty);

				/* Reschedule the collision with an obstacle */
				if (ends[end].coupled == null) {
					scheduleHit();
				}

				/* Notify a driver about entering the track */
				yard.onEnterTrack(this, nextTrack, nextTrack.getPolyline(), sw, sw.getOval());

				if (callbackEvent == null && nextTrack == callbackTrack) {
					// The time to the callback is counted from the edge where the end entered.
					double offset = forwardOnNextTrack ? callbackOffset : nextTrack.getLength() - callbackOffset;
					callbackEvent = yard.create_CarAtCallback(offset / velocity, this);
				}
			}
			/* The car is exiting the track */
			else {
				/* Release the switch */
				if (sw.car == null) {
					sw.highlight();
					sw.railYard.error("The switch '" + sw.oval.getName() + "' cannot be released when it is not seized");
				}
				sw.car = null;
				sw.oval.setFillColor(sw.railYard.switchCircleColorIdle);
				
				track.removeCar(this);
				
				/* Notify a driver about leaving the track */
				yard.onExitTrack(this, track, track.getPolyline(), sw, sw.getOval());

				/* Advance the coupled car at its end in its direction of movement */
				if (ends[end].coupled != null) {
					// The coupled car's leading end is at the coupling point, so it crosses the
					// switch now as well.
					int trailerEnd = ends[end].coupled.forward ? 0 : 1;
					ends[end].coupled.advance(trailerEnd);
				}
			}
		}
		/* The car is exiting the yard */
		else {
			/* Position the end at the edge of the track */
			ends[end].offset = forwardOnTrack(end) ? ends[end].track.getLength() : 0;

			/* Decouple the car at the other end */
			int nonleadingEnd = (end + 1) % 2;
			// Once the car leaves the yard, it releases any coupling that is still held at the
			// other end.
			if (ends[nonleadingEnd].coupled != null)
				decouple(nonleadingEnd == 0);

			/* When the other end has left its track as well, the car leaves the yard */
			if (ends[nonleadingEnd].event == null) {
				track.removeCar(this);

				/* Cancel the pending events */
				if (hitEvent != null) {
					hitEvent.reset();
					hitEvent = null;
				}
				if (callbackEvent != null) {
					callbackEvent.reset();
					callbackEvent = null;
				}

				yard.removeCar(this);

				/* Notify a driver about leaving the track and the yard */
				yard.onExitTrack(this, track, track.getPolyline(), null, null);
				yard.onExitYard(this, track, track.getPolyline());
			}
		}
	}

	/**
	 * Handles the collision of this car with another car's end.
	 *
	 * @param thisEnd
	 *     the end of this car that is colliding with the end <code>otherEnd</code> of the
	 *     <code>other</code> car
	 * @param otherEnd
	 *     the end of the other car that is hit
	 */
	final void hit(int thisEnd, RailCar other, int otherEnd) {
		// Cleared first so that stop() does not reset the event that is firing now.
		hitEvent = null;

		stop();
		other.stop();
		/* Put both ends in the middle between them */
		double newOffset = (ends[thisEnd].offset + other.ends[otherEnd].offset) / 2;
		ends[thisEnd].offset = newOffset;
		other.ends[otherEnd].offset = newOffset;
		yard.onHit(this, forward, other, ends[thisEnd].track, ends[thisEnd].track.getPolyline());
	}

	/** Clears the car callback and notifies the rail yard about it. */
	final void fireCallback() {
		// The callback state is cleared before the user code runs, so onAtCallback may set a new
		// callback through callbackAt(). callbackOffset is kept.
		callbackEvent = null;

		Track track = callbackTrack;
		callbackTrack = null;
		Object info = callbackInfo;
		callbackInfo = null;
		yard.onAtCallback(this, track, track.getPolyline(), callbackOffset, info);
	}
}
