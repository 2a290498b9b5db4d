/*
 * Builds three track polylines and a switch oval into one shape group and hands the group and the
 * default display settings to an anonymous rail yard before create() and start(). Once the yard is
 * started, the switch is set to the branch and a two-car train is set moving from the entry track.
 * The overridden callbacks print each event with the model time, and engine.run() executes events
 * until none is left.
 */
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.ShapeOval;
import com.xj.anylogic.engine.presentation.ShapePolyLine;
import com.xj.anylogic.libraries.railyard.RailCar;
import com.xj.anylogic.libraries.railyard.RailYard;
import com.xj.anylogic.libraries.railyard.Switch;
import com.xj.anylogic.libraries.railyard.Track;

/**
 * Does the host's part for a small yard: an entry track that meets a switch, where a main and a
 * branch track start. A train of two cars runs through the switch onto the branch and leaves.
 */
public class RailYardExample {
	public static void main(String[] args) {
		ShapePolyLine entry = polyline("entry", 0, 50, 100, 0);
		ShapePolyLine main = polyline("main", 100, 50, 150, 0);
		// Three points, at (100, 50), (150, 100) and (250, 100), so the branch starts at the
		// switch like main and is about 70.7 + 100 = 170.7 long.
		ShapePolyLine branch = polyline("branch", 100, 50, 50, 50, 150, 50);
		ShapeOval oval = new ShapeOval(true, 100, 50, 0, null, null, 5, 5, 1, 0);
		oval.setName("switch");
		ShapeGroup shapes = new ShapeGroup(null, true, 0, 0, 0, entry, main, branch, oval);

		Engine engine = new Engine();
		var yard = new RailYard<RailCar>(engine, null, null) {
			// Set from addTrain below, so print can tell the leading car from the other.
			RailCar head;

			public void onAtSwitch(RailCar car, Track track, ShapePolyLine polyline, Switch sw, ShapeOval sw_oval) {
				print(car, "at " + sw_oval.getName() + " from " + polyline.getName());
			}
			public void onEnterTrack(RailCar car, Track track, ShapePolyLine polyline, Switch sw, ShapeOval sw_oval) {
				print(car, "enters " + polyline.getName());
			}
			public void onExitTrack(RailCar car, Track track, ShapePolyLine polyline, Switch sw, ShapeOval sw_oval) {
				print(car, "exits " + polyline.getName());
			}
			public void onExitYard(RailCar car, Track track, ShapePolyLine polyline) {
				print(car, "leaves the yard from " + polyline.getName());
			}
			void print(RailCar car, String what) {
				System.out.printf("t=%5.1f %s car %s%n", getEngine().time(), car == head ? "head" : "2nd ", what);
			}
		};
		// The parameters are set before create(), as the test yard does, because tracks and
		// switches are built from the group and these colors at start.
		yard.railYardShapes = shapes;
		yard.trackLineWidth = yard._trackLineWidth_DefaultValue_xjal();
		yard.trackColorEmpty = yard._trackColorEmpty_DefaultValue_xjal();
		yard.trackColorNonEmpty = yard._trackColorNonEmpty_DefaultValue_xjal();
		yard.switchCircleColorIdle = yard._switchCircleColorIdle_DefaultValue_xjal();
		yard.switchCircleColorBusy = yard._switchCircleColorBusy_DefaultValue_xjal();
		yard.switchLineColor = yard._switchLineColor_DefaultValue_xjal();
		yard.callAtSwitchForFirstCarOnly = yard._callAtSwitchForFirstCarOnly_DefaultValue_xjal();
		yard.create();
		yard.start();

		// The switch has to be set before any car is over it, since setSelectedTrack fails while a
		// car is on the switch.
		yard.getSwitch(oval).setSelectedTrack(yard.getTrack(branch));
		// Two coupled cars, with the head's front 60 along entry, facing the switch at offset 100.
		yard.head = yard.addTrain(2, yard.getTrack(entry), 60, true);
		yard.head.go(true);
		engine.run();
		System.out.println("cars left in the yard: " + yard.getNCars());
	}

	/** A named polyline at (x, y) through the given point offsets, after the first at (0, 0) */
	static ShapePolyLine polyline(String name, double x, double y, double... offsets) {
		ShapePolyLine line = new ShapePolyLine();
		line.setName(name);
		line.setPos(x, y);
		line.setNPoints(offsets.length / 2 + 1);
		for (int i = 0; i < offsets.length / 2; i++)
			line.setPoint(i + 1, offsets[2 * i], offsets[2 * i + 1]);
		return line;
	}
}
