package com.xj.anylogic.libraries.railyard;

import com.xj.anylogic.engine.presentation.ShapeOval;
import com.xj.anylogic.engine.presentation.ShapePolyLine;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.io.Serializable;

public class Switch implements Serializable {
	RailYard railYard;

	ShapeOval oval;
	private ShapePolyLine line;
private TrackEnd[] ends;
	private Track selectedTrack;
	RailCar car;

private static final long serialVersionUID = 1L;

public Track getSelectedTrack() {
	return selectedTrack;
}

/**
 * Make a track selected at the switch.
 * If any car is over the switch, an error is generated.
 */
public void setSelectedTrack(Track track) {
	if (track == selectedTrack)
		return;
	if (car != null) {
		highlight();
		railYard.error("Switch '" + oval.getName() + "' cannot change its state while a car is over it");
	}
	if (track == ends[1].track) {
		selectedTrack = track;
		line.setPoint(2, ends[1].endX - line.getX(), ends[1].endY - line.getY());
	} else if (track == ends[2].track) {
		selectedTrack = track;
		line.setPoint(2, ends[2].endX - line.getX(), ends[2].endY - line.getY());
	} else {
		highlight();
		track.highlight();
		railYard.error("Switch '" + oval.getName() + "' cannot set the track '" +
			track.getPolyline().getName() + "' as selected");
	}
}

/**
 * Toggle the switch: select the other one of the two tracks
 * at the floating point.
 */
public void toggle() {
	// Any selection other than ends[1] switches to ends[1].
	if (selectedTrack == ends[1].track)
		setSelectedTrack(ends[2].track);
	else
		setSelectedTrack(ends[1].track);
}
/**
 * Return the track a car takes when coming to the switch from the given track:
 * the selected track when coming from the static point,
 * otherwise the track at the static point.
 * If the given track is not attached to the switch, an error is generated.
 */
public Track nextTrack(Track track) {
	if (track == ends[0].track || track == ends[1].track || track == ends[2].track) {
	} else {
		highlight();
		track.highlight();
		railYard.error("nextTrack: the track " + track.getPolyline().getName()
			+ " is not connected to the switch '"  + oval.getName() + "'");
	}
  	// Coming from either floating track, the result is the static track, even when that floating
  	// track is not the selected one.
  	if (track == ends[0].track)
		return selectedTrack;
	return ends[0].track;
}
/**
 * Return if the track connected to the switch is trailing:
 * true for the tracks at the floating point,
 * false for the track at the static point.
 * If the given track is not attached to the switch, an error is raised
 * and false is returned.
 */
public boolean isTrailingPoint(Track track) {
	if (track == ends[1].track || track == ends[2].track) {
		return true;
	}
	if (track == ends[0].track)
		return false;
	railYard.error("The track " + track.getPolyline().getName()
		+ " is not connected to the switch '"  + oval.getName() + "'");
	return false;
}
/**
 * Return if the given track connected to the switch is faced to it
 * with its starting end.
 * If the given track is not attached to the switch, an error is generated
 * and false is returned.
 */
public boolean trackStarts(Track track) {
	// All three ends are searched, so the static track is included too.
	for (TrackEnd end : ends)
		if (end.track == track)
			return end.fromStart;
	highlight();
	track.highlight();
	railYard.error("There is no track '" + track.getPolyline().getName() + "' at the switch '" + oval.getName() + "'");
	return false;
}
/**
 * Return the i-th track of the switch.
 * If i = 0, then the track is the static point of the switch.
 * If i = 1 or i = 2, then the track is the floating point of the switch.
 * If the index is out of range [0..2], an uncaught exception is thrown.
 */
public Track getTrack(int i) {
	return ends[i].track;
}
/**
 * Make the switch line bold and red colored.
 * To be used if an error arises related to the switch.
 */
public void highlight() {
	oval.setLineStyle(0);
	oval.setLineWidth(3);
	oval.setLineColor(UtilitiesColor.red);
}
/**
 * Return a reference to the oval shape representing the switch.
 * Use it in order to access to AnyLogic-defined properties/methods like
 * getX(), getY(), getName(), etc.
 */
public ShapeOval getOval() {
	return oval;
}
/**
 * Return a multi-line string, containing the name of the switch,
 * reference values to the tracks attached to it,
 * and an indication of the track selected and of the car, if any
 * over the switch.
 */
@Override
public String toString() {
	String res = "Switch " + hashCode() + " (" + getOval().getName() + ")\n";
	res += "  Track[0]:  " + ends[0].track.hashCode() + " (" + ends[0].track.getPolyline().getName() + ")\n";
	// An asterisk marks the selected floating track.
	res += "  Track[1]: " + (selectedTrack == ends[1].track ? "*" : " ") + ends[1].track.hashCode()
			+ " (" + ends[1].track.getPolyline().getName() + ")\n";
	res += "  Track[2]: " + (selectedTrack == ends[2].track ? "*" : " ") + ends[2].track.hashCode()
			+ " (" + ends[2].track.getPolyline().getName() + ")\n";
	res += "Car over the switch: " + (car==null ? "none" : car.hashCode()) + "\n";
	return res;
}

Switch(RailYard parent, ShapeOval oval) {
	this.railYard = parent;
	this.oval = oval;
    oval.setRadius(5);
    oval.setLineColor(null);
    oval.setFillColor(this.railYard.switchCircleColorIdle);
}
final void initEnds(Track[] tracks, boolean[] fromStarts) {
	ends = new TrackEnd[3];

	for (int i=0; i<3; i++) {
		ends[i] = new TrackEnd();
		ends[i].track = tracks[i];
		ends[i].fromStart = fromStarts[i];
		ShapePolyLine line = tracks[i].getPolyline();
		// The direction points from the switch along the track. From the start it is point 1's
		// offset; from the end it is point n-2 minus point n-1.
		if (fromStarts[i]) {
			ends[i].dirX = line.getPointDx(1);
			ends[i].dirY = line.getPointDy(1);
		} else {
			int n = line.getNPoints();
			ends[i].dirX = line.getPointDx(n - 2) - line.getPointDx(n - 1);
			ends[i].dirY = line.getPointDy(n - 2) - line.getPointDy(n - 1);
		}
		// Unit-length scaling. With radius 5 and direction (3, 4), the length is 5 and coeff is 1,
		// so the end point lies at the oval centre plus (3, 4), on the circle's edge towards that
		// track.
		double dirLength = Math.sqrt(ends[i].dirX * ends[i].dirX + ends[i].dirY * ends[i].dirY);
		double coeff = oval.getRadiusX() / dirLength;
		ends[i].endX = oval.getX() + coeff * ends[i].dirX; 
		ends[i].endY = oval.getY() + coeff * ends[i].dirY; 
	}
	// Check if the angles between the directions are correct
    double prd01 = ends[0].dirX * ends[1].dirX + ends[0].dirY * ends[1].dirY;
    double prd12 = ends[1].dirX * ends[2].dirX + ends[1].dirY * ends[2].dirY;
    double prd20 = ends[2].dirX * ends[0].dirX + ends[2].dirY * ends[0].dirY;
    // A positive dot product means an acute angle between two directions. Two or more acute pairs
    // means no single track makes obtuse angles with both others.
    if ((prd01 > 0 && prd12 > 0) || (prd12 > 0 && prd20 > 0) || (prd20 > 0 && prd01 > 0)) {
        highlight();
        ends[0].track.highlight();
        ends[1].track.highlight();
        ends[2].track.highlight();
    	railYard.error("Illegal angles between segments at switch '" + 
    		oval.getName() + "': there shoule be at least 2 obtuse angles");
    }
    // Put the track at the static point first
    if (prd01 > 0) {
    	Switch.TrackEnd tmp = ends[0];
    	ends[0] = ends[2];
    	ends[2] = tmp;
    } else if (prd20 > 0) {
    	Switch.TrackEnd tmp = ends[0];
    	ends[0] = ends[1];
    	ends[1] = tmp;
    }
	// Until toggled, the first floating track is selected, so selectedTrack is always ends[1] or
	// ends[2] from here on.
	selectedTrack = ends[1].track;
	
	line = new ShapePolyLine();
	line.setNPoints(3);
	line.setLineColor(railYard.switchLineColor);
	// Point 0 is the static end and point 1 the centre. Point 2 is the selected end, the only
	// point setSelectedTrack moves, so the offsets must stay relative to this position.
	double ptx = ends[0].endX;
	double pty = ends[0].endY;
	line.setPos(ptx, pty);
	line.setPoint(1, oval.getX() - ptx, oval.getY() - pty); 
	line.setPoint(2, ends[1].endX - ptx, ends[1].endY - pty); 
	oval.getGroup().add(line);
	// Make the switch clickable
    class RailSwitchClickable extends ShapeOval {
  	  
    	/**
    	 * A transparent oval of the same size and position, added to the same group, so a click on
    	 * the switch toggles it.
    	 */
    	RailSwitchClickable() {
            setFillColor(null);
            setLineColor(null);
            setRadius(oval.getRadiusX());
            setPos(oval.getX(), oval.getY());
            oval.getGroup().add(this);
    	}
    	
    	public final boolean onClick(double xIn, double yIn) {
    		toggle();
    		return true;
    	}
    }
    new RailSwitchClickable(); 
    
}

/**
 * This function makes the switch busy and changes its appearance.
 */
final void seize(RailCar car) {
	// Only one car may occupy a switch; while car is set, setSelectedTrack reports an error.
	if (this.car != null) {
		highlight();
		railYard.error("The switch '" + oval.getName() + "' cannot be seized: another car is over it");
	}
	this.car = car;
	oval.setFillColor(railYard.switchCircleColorBusy);
}
/**
 * Function releases the switch and changes its appearance back to normal.
 */
final void release() {
	if (car == null) {
		highlight();
		railYard.error("The switch '" + oval.getName() + "' cannot be released when it is not seized");
	}
	car = null;
	oval.setFillColor(railYard.switchCircleColorIdle);
}

static final class TrackEnd implements Serializable {

	private static final long serialVersionUID = 1L;

	Track track;
	boolean fromStart;
	double dirX;
	double dirY;
	double endX;
	double endY;
}
}
