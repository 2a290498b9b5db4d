package com.xj.anylogic.libraries.railyard;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.ActiveObjectCollection;
import com.xj.anylogic.engine.DynamicEvent;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.ShapeLine;
import com.xj.anylogic.engine.presentation.ShapeOval;
import com.xj.anylogic.engine.presentation.ShapePolyLine;
import com.xj.anylogic.engine.presentation.ShapeText;
import com.xj.anylogic.engine.presentation.UtilitiesColor;
import com.xj.anylogic.engine.presentation.UtilitiesDrawing;

import java.awt.Color;
import java.awt.Font;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.ListIterator;

/**
 * A rail yard: a set of {@link Track tracks} (polylines) joined by {@link Switch switches} (ovals),
 * with {@link RailCar cars} moving on them.
 * 
 * <p>
 * 
 * The tracks and switches are taken from the {@link #railYardShapes} group, which may contain only
 * polylines and ovals. Each switch must connect exactly three track ends; a track end is connected to
 * a switch if it lies at the switch centre.
 * 
 * <p>
 * 
 * The cars are drawn by a shape added to the rail yard shape group. A car may be coupled to other cars.
 */
public class RailYard<RC extends RailCar> extends ActiveObject {
  /** The shape group which defines the tracks and switches of the rail yard */
  public ShapeGroup railYardShapes;
  public ShapeGroup _railYardShapes_DefaultValue_xjal() { 
    return null;
  }

  /** Sets railYardShapes --> Reconfigures the rail yard shape, tracks and switches */
  public void set_railYardShapes(ShapeGroup railYardShapes) {
    // Compared by reference, so only a different group object triggers the rebuild.
    if (railYardShapes == this.railYardShapes) {
      return;
    }
    this.railYardShapes = railYardShapes;
    reconfigure();
    onChange();
  }

  /** Re-configures the rail yard shape, tracks and switches
   */
  private void reconfigure() {
    // Rebuilding with cars present is refused, since the cars point to the tracks that are about
    // to be cleared.
    if(!cars.isEmpty()) {
      error("Cannot reconfure the rail yard while it contains cars");
    }
    tracks.clear();
    switches.clear();
    
    // The old car shape is taken out of its group first; otherwise it would stay drawn in the old
    // shape group.
    if(yardShape != null) {
      yardShape.getGroup().remove(yardShape);
      yardShape = null;
    }
    
    if(railYardShapes != null) {
      createTracksAndSwitches();
      createYardShape();
    }
  }
  
  /**
   * The tracks of the rail yard 
   */
  private ArrayList<Track> tracks = new ArrayList<Track>();

  /**
   * The switches of the rail yard
   */
  private ArrayList<Switch> switches = new ArrayList<Switch>();

  /**
   * The cars of the rail yard
   */
  private ArrayList<RC> cars = new ArrayList<RC>();

  /**
   * The shape which demonstrates the cars of the rail yard.
   */
  private Shape yardShape;
  
  /**
   * The library-wide font
   */
  private static Font TEXT_FONT = new Font("SansSerif", Font.PLAIN, 8);
  
  /**
   * The shape indexes for the animatable (group) shapes
   */
  private static final int SHAPE_INDEX_1 = 1;
  private static final int SHAPE_INDEX_2 = 2;
  private static final int SHAPE_INDEX_3 = 3;
  private static final int SHAPE_INDEX_4 = 4;
  private static final int SHAPE_INDEX_5 = 5;
  private static final int SHAPE_INDEX_6 = 6;
  private static final int SHAPE_INDEX_7 = 7;
  private static final int SHAPE_INDEX_8 = 8;
  private static final int SHAPE_INDEX_9 = 9;
  private static final int SHAPE_INDEX_10 = 10;
  private static final int SHAPE_INDEX_11 = 11;
  private static final int SHAPE_INDEX_12 = 12;
  private static final int SHAPE_INDEX_0 = 0;
  private static final int SHAPE_INDEX_ICONS = -1;
  
  
  /*
   * Custom element icons
   */
  
  private ShapeLine line1 = new ShapeLine(true,  36.0, 50.0,  UtilitiesColor.steelBlue, 28.0, 0.0, 1.0, 0);
  private ShapeLine line2 = new ShapeLine(true,  40.0, 40.0,  UtilitiesColor.steelBlue, 20.0, 20.0, 1.0, 0);
  private ShapeLine line3 = new ShapeLine(true,  60.0, 40.0,  UtilitiesColor.steelBlue, -20.0, 20.0, 1.0, 0);
  private ShapeLine line4 = new ShapeLine(true,  50.0, 36.0, UtilitiesColor.steelBlue, 0.0, 28.0, 1.0, 0);
  private ShapeLine line5 = new ShapeLine(true,  44.0, 37.0, UtilitiesColor.steelBlue, 12.0, 26.0, 1.0, 0);
  private ShapeLine line6 = new ShapeLine(true,  55.0, 37.0, UtilitiesColor.steelBlue, -10.0, 26.0, 1.0, 0);
  private ShapeLine line7 = new ShapeLine(true,  37.0, 44.0, UtilitiesColor.steelBlue, 26.0, 11.0, 1.0, 0);
  private ShapeLine line8 = new ShapeLine(true,  63.0, 44.0, UtilitiesColor.steelBlue, -26.0, 11.0, 1.0, 0);
  private ShapeOval centerOval = new ShapeOval(true,  50.0, 50.0,  0.0, null, UtilitiesColor.khaki, 9.0, 9.0, 1.0, 0);
  private ShapeOval hitOval = new ShapeOval(true,  50.0, 50.0,  0.0, UtilitiesColor.steelBlue, null, 13.0, 13.0, 1.0, 0) {
  private static final long serialVersionUID = 1204185703969L;

  public final boolean onClick(double xClick, double yClick) {
    return onShapeClick(SHAPE_INDEX_10, 0, xClick, yClick);
  }
  };
  private ShapeOval ringOval = new ShapeOval(true,  50.0, 50.0,  0.0, UtilitiesColor.steelBlue, null, 10.0, 10.0, 1.0, 0);
  private ShapeText countText = new ShapeText(true,  50.0, 46.0,  0.0, null, "123", TEXT_FONT, 1) {
  private static final long serialVersionUID = 1204186718250L;

    @Override
  public final void draw(Panel panel, java.awt.Graphics2D g, java.awt.geom.AffineTransform xform, boolean forConfiguration) {
      // The text is refreshed on every draw, so it always shows the current car count.
      updateCountText(this);
      super.draw(panel, g, xform, forConfiguration);
  }
  };
  
  private ShapeGroup emptyGroup;
  private ShapeGroup iconGroup;
  
  /**
   * Creates a new car; the index is the position of the car in the train being created.
   */
  public RailCar newCar (int index) {
    return new RailCar();
  }
  /**
   * Called automatically when a {@link RailCar rail car} enters the {@link #railYardShapes rail yard}.
   */
  public void onEnterYard(RC car, Track track, ShapePolyLine polyline) {
    //custom code here
  }
  /**
   * Called automatically when a {@link RailCar rail car} exits the {@link #railYardShapes rail yard}.
   */
  public void onExitYard(RC car, Track track, ShapePolyLine polyline) {
    //custom code here
  }
  /**
   * Called automatically when a {@link RailCar rail car} reaches a {@link Switch switch} int the {@link #railYardShapes rail yard}.
   */
  public void onAtSwitch(RC car, Track track, ShapePolyLine polyline, Switch sw, ShapeOval sw_oval) {
    //custom code here
  }
  /**
   * Called automatically when a {@link RailCar rail car} enters a {@link Track track} int the {@link #railYardShapes rail yard}.
   */
  public void onEnterTrack(RC car, Track track, ShapePolyLine polyline, Switch sw, ShapeOval sw_oval) {
    //custom code here
  }
  /**
   * Called automatically when a {@link RailCar rail car} exits a {@link Track track} int the {@link #railYardShapes rail yard}.
   */
  public void onExitTrack(RC car, Track track, ShapePolyLine polyline, Switch sw, ShapeOval sw_oval) {
    //custom code here
  }
  /**
   * Called automatically when a {@link RailCar rail car} hits other {@link RailCar rail car} int the {@link #railYardShapes rail yard}.
   */
  public void onHit(RC car, boolean side, RC other, Track track, ShapePolyLine polyline){
    //custom code here
  }
  /**
   * Called automatically when a {@link RailCar rail car} reaches its callback position on a {@link Track track}.
   */
  public void onAtCallback(RC car, Track track, ShapePolyLine polyline, double distance, Object callbackData) {
    //custom code here
  }
  /**
   * Called when a rail car is clicked by the mouse at runtime of the model.
   */
  public void onClickCar(RC car) {
    //Write your clicking action here.
  }

  /**
   * @see #set_trackLineWidth
   */
  public double trackLineWidth;
  public double _trackLineWidth_DefaultValue_xjal() { return 1; }
  /** Sets trackLineWidth --> The width of the track line */
  public void set_trackLineWidth(double trackLineWidth) {
    if (trackLineWidth == this.trackLineWidth) {
      return;
    }
    
    this.trackLineWidth = trackLineWidth;
    onChange();
  }
  
  /**
   * @see #set_trackColorEmpty
   */
  public Color trackColorEmpty;
  public Color _trackColorEmpty_DefaultValue_xjal() { return UtilitiesColor.slateGray; }
  /** Sets trackColorEmpty --> The track line color, if the track is empty */
  public void set_trackColorEmpty(Color trackColorEmpty) {
    // Colors are compared by reference, so an equal but distinct Color still calls onChange().
    if (trackColorEmpty == this.trackColorEmpty) {
      return;
    }
    
    this.trackColorEmpty = trackColorEmpty;
    onChange();
  }
  
  /**
   * @see #set_trackColorNonEmpty
   */
  public Color trackColorNonEmpty;
  public Color _trackColorNonEmpty_DefaultValue_xjal() { return UtilitiesColor.lightSteelBlue; }
  /** Sets trackColorNonEmpty --> The track line color, if the track is not empty */
  public void set_trackColorNonEmpty(Color trackColorNonEmpty) {
    if (trackColorNonEmpty == this.trackColorNonEmpty) {
      return;
    }
    
    this.trackColorNonEmpty = trackColorNonEmpty;
    onChange();
  }
  
  /**
   * @see #set_switchCircleColorIdle
   */
  public Color switchCircleColorIdle;
  public Color _switchCircleColorIdle_DefaultValue_xjal() { return UtilitiesColor.lavender; }
  /** Sets switchCircleColorIdle --> The color of the switch circle for the state, when no cars are somewhere near */
  public void set_switchCircleColorIdle(Color switchCircleColorIdle) {
    if (switchCircleColorIdle == this.switchCircleColorIdle) {
      return;
    }
    
    this.switchCircleColorIdle = switchCircleColorIdle;
    onChange();
  }
  
  /**
   * @see #set_switchCircleColorBusy
   */
  public Color switchCircleColorBusy;
  public Color _switchCircleColorBusy_DefaultValue_xjal() { return UtilitiesColor.mediumSlateBlue; }
  /** Sets switchCircleColorBusy --> The color of the switch circle for the state, when a car(s) is somewhere near */
  public void set_switchCircleColorBusy(Color switchCircleColorBusy) {
    if (switchCircleColorBusy == this.switchCircleColorBusy) {
      return;
    }
    
    this.switchCircleColorBusy = switchCircleColorBusy;
    onChange();
  }
  
  /**
   * @see #set_switchLineColor
   */
  public Color switchLineColor;
  public Color _switchLineColor_DefaultValue_xjal() { return UtilitiesColor.black; }
  /** Sets switchLineColor --> The color of the switch lines */
  public void set_switchLineColor(Color switchLineColor) {
    if (switchLineColor == this.switchLineColor) {
      return;
    }
    
    this.switchLineColor = switchLineColor;
    onChange();
  }
  
  /**
   * @see #set_callAtSwitchForFirstCarOnly
   */
  public boolean callAtSwitchForFirstCarOnly;
  public boolean _callAtSwitchForFirstCarOnly_DefaultValue_xjal() { return false; }
  /** Sets callAtSwitchForFirstCarOnly --> Indicates onAtSwitch() callback is called for the first car only (otherwize for each car) */
  public void set_callAtSwitchForFirstCarOnly(boolean callAtSwitchForFirstCarOnly) {
    if (callAtSwitchForFirstCarOnly == this.callAtSwitchForFirstCarOnly) {
      return;
    }
    
    this.callAtSwitchForFirstCarOnly = callAtSwitchForFirstCarOnly;
    onChange();
  }

  
  /**
   * Creates the CarLeavesTrack event for the given car and side.
   */
  public CarLeavesTrack create_CarLeavesTrack(double offset, RailCar car, int side) {
    return new CarLeavesTrack(this, offset, car, side);
  }
  /**
   * Handles the CarLeavesTrack event: the given side of the car leaves its track,
   * unless a coupled car leads it.
   */
  public void on_CarLeavesTrack_xjal(RailCar car, int side) {
    // car.advance(side) runs when nothing is coupled on that side, or when that side is the trailing one
    // for the car's direction (side 1 when the direction is true, side 0 when false); a leading
    // side with a coupled car is left alone, since the car ahead advances it.
    if(car.getCoupledCar(side == 0) == null 
        || (car.getDirection() == true && side == 1)
        || (car.getDirection() == false && side == 0)) {
      car.advance(side);
    }
  }
  /**
   * Creates the event corresponding to a situation when two cars collide.
   */
  public CarHitsCar create_CarHitsCar(double offset, RailCar car1, int side1, RailCar car2, int side2) {
    return new CarHitsCar(this, offset, car1, side1, car2, side2);
  }
  /**
   * Executes collision between two cars.
   */
  public void on_CarHitsCar_xjal(RailCar car1, int side1, RailCar car2, int side2) {
    car1.hitEvent = null;
    // Both cars are stopped before their sides are moved, and onHit() is reported for car1 only.
    car1.stop();
    car2.stop();

    // Both touching sides are snapped to the midpoint of their two values, e.g. 10.0 and 10.4 both
    // become 10.2, so the cars meet exactly.
    double collisionPosition = (car1.ends[side1].offset + car2.ends[side2].offset) / 2;
    car1.ends[side1].offset = collisionPosition;
    car2.ends[side2].offset = collisionPosition;

    car1.yard.onHit(car1, car1.forward, car2, car1.ends[side1].track, car1.ends[side1].track.getPolyline());
  }
  /**
   * Creates the callback event for a particular car
   */
  public CarAtCallback create_CarAtCallback(double offset, RailCar car) {
    return new CarAtCallback(this, offset, car);
  }
  /**
   * Executes the callback of a car: clears the pending callback and calls onAtCallback().
   */
  public void on_CarAtCallback_xjal(RailCar car) {
    // The pending callback fields are cleared before onAtCallback() runs, so a callback set from
    // inside it stays in place; the track is kept in a local first because it is cleared too.
    car.callbackEvent = null;
    Track track = car.callbackTrack;
    car.callbackTrack = null;
    Object callbackData = car.callbackInfo;
    car.callbackInfo = null;
    car.yard.onAtCallback(car, track, track.getPolyline(), car.callbackOffset, callbackData);
  }
  
  private void createTracksAndSwitches() {
    ArrayList<?> shapes = railYardShapes.getShapes();
    for (Object sh : shapes) {
      if(sh instanceof ShapePolyLine) {// track
        tracks.add(new Track(this, (ShapePolyLine)sh));
        
      } else if(sh instanceof ShapeOval) { // switch
        switches.add(new Switch(this, (ShapeOval)sh));
        
      } else {
        error("Shapes in the rail yard shape group must be polylines or ovals.\n"
            + "The shape of class '" + sh.getClass().getSimpleName() + "' was found.");
      }
    }
    
    // Set links
    final Track[] sw_links = new Track[3];
    final boolean[] sw_directions = new boolean[3];
    for(Switch sw : switches) {
      final double ovalX = sw.oval.getX();
      final double ovalY = sw.oval.getY();
      int nLinks = 0;
      
      for(Track track : tracks) {
        final ShapePolyLine polyline = track.getPolyline();
        
        // The first polyline point is taken as the polyline origin; a match links the track with
        // direction true.
        if(isNear(ovalX, ovalY, polyline.getX(), polyline.getY())) {
          // A track with both ends at the same switch links twice, and any fourth link is an
          // error.
          if(nLinks == 3) {
            sw.highlight();
            error("A switch '" + sw.getOval().getName() + "' cannot connect more than 3 tracks");
          }
          sw_links[nLinks] = track;
          sw_directions[nLinks] = true;
          track.setSwitch(false, sw);
          ++nLinks;
        }
        
        // Point offsets are relative to the polyline origin, so the last point is the origin plus
        // its dx, dy; a match links the track with direction false.
        final int lastPoint = polyline.getNPoints() - 1;
        if(isNear(ovalX, ovalY,
            polyline.getX() + polyline.getPointDx(lastPoint),
            polyline.getY() + polyline.getPointDy(lastPoint))) {
          if(nLinks == 3) {
            sw.highlight();
            error("A switch '" + sw.getOval().getName() + "' cannot connect more than 3 tracks");
          }
          sw_links[nLinks] = track;
          sw_directions[nLinks] = false;
          track.setSwitch(true, sw);
          ++nLinks;
        }
      }
      
      // Every switch must end with exactly three links before sw.initEnds() gets the arrays; the arrays
      // are reused for every switch.
      if(nLinks < 3) {
        sw.highlight();
        error("A switch '" + sw.getOval().getName() + "' cannot connect less than 3 tracks");
      }
      sw.initEnds(sw_links, sw_directions);
    }
  }
  
  private static boolean isNear(double x1, double y1, double x2, double y2) {
    final double dx = x1 - x2;
    final double dy = y1 - y2;
    final double max_dist_pixels = 5.0;
    
    // compares the squared distance
    if (dx * dx + dy * dy < max_dist_pixels * max_dist_pixels) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns the switch object which is represented by the supplied shape object.
   */
  public Switch getSwitch(ShapeOval sw_shape) {
    for(Switch sw : switches) {
      // Matched by reference, not by name; null is returned if the oval is not a switch of this
      // yard.
      if(sw.oval == sw_shape) {
        return sw;
      }
    }
    return null;
  }
  
  /**
   * Returns the track object which is represented by the supplied shape object.
   */
  public Track getTrack(ShapePolyLine t_shape) {
    for(Track t : tracks) {
      if(t.getPolyline() == t_shape) {
        return t;
      }
    }
    return null;
  }
  
  
  
  
  /**
   * Creates the shape which demonstrates the cars of the rail yard
   */
  private void createYardShape() {
    yardShape = new Shape() {
    
      private Point start = new Point();
      private Point end = new Point();
    
      @Override
      public final void draw(Panel panel, java.awt.Graphics2D g, java.awt.geom.AffineTransform xform, boolean builtForConfiguration) {
        for(RailCar car : cars) {
          g.setTransform(xform);
          Track t_start = car.getTrack(true);
          double pos_start = car.offset(0);
          Track t_end = car.getTrack(false);
          double pos_end = car.offset(1);
          t_start.getPoint(pos_start, start);
          t_end.getPoint(pos_end, end);
          
          final double dx = start.x - end.x;
          final double dy = start.y - end.y;
          final double dist = Math.sqrt(dx * dx + dy * dy);
          // The frame is moved to the car's end side and turned toward its start side, so the car
          // is drawn along the x axis from 0 to dist.
          g.translate(end.x, end.y);
          g.rotate(Math.atan2(dy, dx));
          
          g.setColor(car.color);
          // The body leaves a 1 px gap at each end so that adjacent cars read as separate.
          g.fillRoundRect(1, -3, (int)dist - 2, 6, 5, 5);
          g.setColor(UtilitiesColor.black);
          g.fillOval((int)dist - 6, -1, 2, 2);
          
          g.setColor(UtilitiesColor.black);
          // Small black blocks are drawn at an end when that side's coupled field is set; side 0 is at x
          // = dist, side 1 at x = 0.
          if(car.ends[0].coupled != null) {
            g.setColor(UtilitiesColor.black);
            g.fillRect((int)dist - 2, -1, 3, 2);
          }

          if(car.ends[1].coupled != null) {
            g.setColor(UtilitiesColor.black);
            g.fillRect(-1, -1, 3, 2);
          }
          
          if(car.highlighted == true) {
            g.setColor(UtilitiesColor.red);
            g.setStroke(UtilitiesDrawing.getDefaultStroke());
            g.drawOval(0, -(int)(dist / 2.0), (int)dist, (int)dist); 
          }
        }
      }
      
      @Override
      public final boolean contains(double x, double y) {
        return false;
      }
      
      @Override
      public final boolean onClickAt(double x, double y, boolean isMultiSelection) {
        for(RC car : cars) {
          final Track t_start = car.getTrack(true);
          double start_position = car.offset(0);
          final Track t_end = car.getTrack(false);
          double end_position = car.offset(1);
          
          t_start.getPoint(start_position, start);
          t_end.getPoint(end_position, end);
        
          final double start_dist = Math.sqrt((x - start.x) * (x - start.x) + (y - start.y) * (y - start.y));
          final double end_dist = Math.sqrt((x - end.x) * (x - end.x) + (y - end.y) * (y - end.y));
          final double car_length = Math.sqrt((start.x - end.x) * (start.x - end.x) + (start.y - end.y) * (start.y - end.y));
          
          // The click hits when the sum of its distances to the two ends is under the car length
          // plus 6 (an ellipse around the car); e.g. length 20, clicked 2 px off the midpoint:
          // 10.2 + 10.2 = 20.4 < 26. The first matching car in list order wins.
          if(start_dist + end_dist < car_length + 6.0) {
            onClickCar(car);
            return true;
          }
        }
        return false;
      }
    
    };
    railYardShapes.add(yardShape);
  }
  
  /**
   * Adds a car to the given rail yard.
   * @param car  car to add to the rail yard
   * @param track  links car's side to the track with this track as an origin for the coordinate
   * @param position  directed distance of car from track origin to respective car's side
   * @param is_reversed  Set direction of car on the track
   */
  public void addCar(RC car, Track track, double position, boolean is_reversed) {
    // A car needs the tracks built from the shape group, so an unset group is refused.
    if(railYardShapes == null) {
      error("The car cannot be added to a not initialized rail yard");
    }
    
    car.yard = this;
    
    // set up the two sides of the car
    car.ends = new RailCar.End[2];
    car.ends[0] = new RailCar.End();
    car.ends[0].track = track;
    car.ends[0].offset = position;
    car.ends[0].orientation = is_reversed;
    car.ends[1] = new RailCar.End();
    car.ends[1].track = track;
    // The second side is offset by car.length in the car's direction; e.g. position 10 and car.length 15
    // give 25, or -5 when reversed, and -5 fails the check below.
    car.ends[1].offset = position + (is_reversed ? -car.length : car.length);
    car.ends[1].orientation = is_reversed;
    // Both sides must lie within [0, track length] of the same track, so a car cannot be added
    // across a switch.
    if(car.ends[0].offset < 0 || track.getLength() < car.ends[0].offset
        || car.ends[1].offset < 0 || track.getLength() < car.ends[1].offset) {
      car.yard.error("The car being created must fully be on one track");
    }

    car.moving = false;
    
    // ensure that there is no intersections with other cars
    // The car's span on the track as [car_start, car_end], whichever way it faces; e.g. position
    // 10, car.length 15 gives [10, 25], or [-5, 10] when reversed.
    final double car_start = is_reversed ? position - car.length : position;
    final double car_end = is_reversed ? position : position + car.length;

    ListIterator<RailCar> carIterator = track.cars.listIterator();
    while(carIterator.hasNext()) {
      RailCar pcar = carIterator.next();
        
      final double pcar_start = track.carOffset(pcar, true);
      final double pcar_end = track.carOffset(pcar, false);
        
      // The scan stops at the first car whose start lies beyond the new car's end (with 0.001
      // slack), and steps back one so that add() inserts the new car before it, keeping the
      // track's list in position order.
      if(car_end < pcar_start + 0.001) {
        carIterator.previous();
        break;
      }
      // A car is accepted only if it lies wholly before or wholly after every car already on the
      // track; ends touching within 0.001 count as not intersecting.
      if(pcar_end - 0.001 < car_start) {
        // ok
      } else {
        track.highlight();
        track.yard.error("The car being added on the track '" + track.polyline.getName() + "' intersects with another car");
      }
    }
    carIterator.add(car);
    
    // A track is drawn in the non-empty color once it holds any car.
    track.polyline.setLineColor(track.yard.trackColorNonEmpty);
    car.contact = new RailCar.Contact();
    
    // onEnterYard() runs only after the car is in both the track list and the yard list.
    cars.add(car);
    onEnterYard(car, track, track.getPolyline());
  }

  final void removeCar(RailCar car) {
    cars.remove(car);
  }

  /**
   * Returns the rail car object by its index in the rail yard. If the index is grater than number of the cars inside the rail yard,
   * the method returns null.
   * @see #getNCars
   */
  public RC getCar(int index) {
    // Indexes at or above the car count return null; a negative index reaches ArrayList.get(),
    // which throws IndexOutOfBoundsException.
    if(index < cars.size()) {
      return cars.get(index);
    }
    return null;
  }
  
  /**
   * Returns the number of cars currently within the rail yard.
   * @see #getCar
   */
  public int getNCars() {
    return cars.size();
  }

  public String toString() {
    String str = getFullName() + ": RailYard\n";
    str += "Tracks:\t" + tracks.size() + "\n";
    str += "Switches:\t" + switches.size() + "\n";
    str += "Cars:\t" + cars.size();
    return str;
  }
  
  /**
   * Creates a default connected chain of cars within the rail yard.
   * Note that if not enough space for adding new train in the destination track, an error will pop out
   * @param nCars  number of cars
   * @param track  link car's side to the track with respect to the track's origin as a coordinate origin
   * @param position  directed distance of car from track's origin to respective car's side
   * @param is_reversed  set direction of car on the track
   * @return  the first car object (head car)
   */
  public RC addTrain(int nCars, Track track, double position, boolean is_reversed) {
    // Zero or negative counts are refused before any car is created.
    if(nCars <= 0) {
      error("Cannot create a train with " + nCars + " cars");
    }
    final int fac = is_reversed ? -1 : 1;
    
    RailCar first_car = null;
    for (int i = 0; i < nCars; ++i) {
      RailCar new_car = newCar (i);
      
      addCar((RC) new_car, track, position, is_reversed);
      if (i == 0) {
        first_car = new_car;          
      } else {
        // Every car after the first is coupled as soon as it is added.
        new_car.couple(true);
      }
      
      // The next car starts where this one ends, e.g. position 10 and length 15 give 25, or -5
      // when reversed.
      position += fac * new_car.getLength ();  // update position
    }
    return (RC) first_car;
  }
  
  @Override
  public boolean onShapeClick(int shapeIndex, int clicks, double absX, double absY) {
    switch (shapeIndex) {
      // A click on hitOval is consumed here and goes no further.
      case SHAPE_INDEX_10 : return true;
    }
    return super.onShapeClick(shapeIndex, clicks, absX, absY);
  }

  private void updateCountText(ShapeText countText) {
    countText.setColor(UtilitiesColor.black);
    countText.setText(getNCars());
  }

  /**
   * Maps each shape index to its icon shape; SHAPE_INDEX_ICONS (-1) returns the whole icon group,
   * and unknown indexes return null.
   */
  public Object getPersistentShape(int index) {
    switch (index) {
      case SHAPE_INDEX_10 : return hitOval;
      case SHAPE_INDEX_11 : return ringOval;
      case SHAPE_INDEX_12 : return countText;
      case SHAPE_INDEX_0 : return emptyGroup;
      case SHAPE_INDEX_1 : return line1;
      case SHAPE_INDEX_2 : return line2;
      case SHAPE_INDEX_3 : return line3;
      case SHAPE_INDEX_4 : return line4;
      case SHAPE_INDEX_5 : return line5;
      case SHAPE_INDEX_6 : return line6;
      case SHAPE_INDEX_7 : return line7;
      case SHAPE_INDEX_8 : return line8;
      case SHAPE_INDEX_9 : return centerOval;
      case SHAPE_INDEX_ICONS : return iconGroup;
    }
    return null;
  }

  public RailYard(Engine engine, ActiveObject owner, ActiveObjectCollection<? extends RailYard> rootCollection) {
    super(engine, owner, rootCollection);
  }

  public void create() {
    emptyGroup = new ShapeGroup(this, true,  0.0, 0.0,  0.0, 
      new Object[]{}
    );
    // The icon shapes are grouped before assignInitialConditions(), so the group exists before any
    // parameter is set.
    iconGroup = new ShapeGroup(this, true,  0.0, 0.0,  0.0, 
      new Object[]{line1, line2, line3, line4, line5, line6, line7, line8, centerOval, hitOval, ringOval, countText}
    );
    assignInitialConditions();
    onCreate();
  }
  public void start() {
    onStartup();
  }
  @Override
  public void onStartup() {
    super.onStartup();
    // build tracks, switches and the car shape
    if(railYardShapes != null) {
      createTracksAndSwitches();
      createYardShape();
    }
  }
  
  
  /**
   * Intersects two line segments. The intersection point is stored into r and returned,
   * or null is returned if the segments don't intersect.
   */
  static Point intersectSegments(Point r, double x1, double y1, double x2, double y2, 
      double x3, double y3, double x4, double y4) {
    // A vertical segment gives an infinite slope; it is replaced by ±1e25 so that the intercept
    // and the division below stay finite.
    double k1 = (y2 - y1) / (x2 - x1);
    double k2 = (y4 - y3) / (x4 - x3);
    if (k1 == Double.POSITIVE_INFINITY)
      k1 = 1e25;
    if (k1 == Double.NEGATIVE_INFINITY)
      k1 = -1e25;
    if (k2 == Double.POSITIVE_INFINITY)
      k2 = 1e25;
    if (k2 == Double.NEGATIVE_INFINITY)
      k2 = -1e25;
    double b1 = y1 - k1 * x1;
    double b2 = y3 - k2 * x3;
    Point res;
    // Equal slopes return null, including collinear segments that overlap.
    if (k1 == k2)
      res = null;
    else {
      r.x = (b2 - b1) / (k1 - k2);
      r.y = 0;
      // y is taken from the line with the wider x span, whose slope is the less steep of the two,
      // to limit rounding error.
      if (Math.abs(x2 - x1) > Math.abs(x4 - x3))
        r.y = k1 * r.x + b1;
      else r.y = k2 * r.x + b2;
      res = r;
    }
    // The line intersection must also lie on both segments.
    if (res != null && isWithinSegment(res, x1, y1, x2, y2) && isWithinSegment(res, x3, y3, x4, y4))
      return res;
    else
      return null;
  }
  
  /**
   * Intersects the lines through two segments, without checking that the point lies on the segments.
   * The intersection point is stored into r and returned, or null is returned for parallel lines.
   */
  private static final Point intersectSegmentsInto(Point r, double x1, double y1, double x2, double y2, 
      double x3, double y3, double x4, double y4) {
    double k1 = (y2 - y1) / (x2 - x1);
    double k2 = (y4 - y3) / (x4 - x3);
    if (k1 == Double.POSITIVE_INFINITY)
      k1 = 1e25;
    if (k1 == Double.NEGATIVE_INFINITY)
      k1 = -1e25;
    if (k2 == Double.POSITIVE_INFINITY)
      k2 = 1e25;
    if (k2 == Double.NEGATIVE_INFINITY)
      k2 = -1e25;
    double b1 = y1 - k1 * x1;
    double b2 = y3 - k2 * x3;
    if (k1 == k2)
      return null;
    else {
      r.x = (b2 - b1) / (k1 - k2);
      r.y = 0;
      if (Math.abs(x2 - x1) > Math.abs(x4 - x3))
        r.y = k1 * r.x + b1;
      else r.y = k2 * r.x + b2;
      return r;
    }
  }

  private static final boolean isWithinSegment(Point pt, double x1, double y1, double x2, double y2) {
    // The test is made only along the segment's dominant axis, x when it spans more in x than in
    // y, otherwise y.
    if (Math.abs(x2 - x1) > Math.abs(y2 - y1))
      return (x2 >= x1 && x2 >= pt.x && pt.x >= x1) || (x2 < x1 && x1 >= pt.x && pt.x >= x2);
    else return (y2 >= y1 && y2 >= pt.y && pt.y >= y1) || (y2 < y1 && y1 >= pt.y && pt.y >= y2);
  }
  
  /**
   * A mutable 2D point
   */
  static final class Point implements Serializable {
    private static final long serialVersionUID = 1L;
    Point() {
    }
    double x,y;
  }
  
  
  
  /**
   * The event of a car side leaving its track.
   */
  public static class CarLeavesTrack extends DynamicEvent {
    private static final long serialVersionUID = 1194777269344L;
  
    public RailCar car;
    public int side;
    
    public CarLeavesTrack(RailYard root, double offset, RailCar car, int side) {
      super(root, offset);
      this.car = car;
      this.side = side;
    }
    
    public void execute() {
      // The base execute() runs before the event is dispatched to the yard.
      super.execute();
      
      ((RailYard)getActiveObject()).on_CarLeavesTrack_xjal(car, side);
    }

  }
  /**
   * This class represents an event corresponding to a situation when the car collides with any other car.
   */
  public static class CarHitsCar extends DynamicEvent {
    private static final long serialVersionUID = 1194924085626L;
  
    public RailCar car;
    public int side;
    public RailCar other;
    public int otherside;
    
    public CarHitsCar(RailYard root, double offset, RailCar car1, int side1, RailCar car2, int side2) {
      super(root, offset);
      this.car = car1;
      this.side = side1;
      this.other = car2;
      this.otherside = side2;
    }
    
    public void execute() {
      super.execute();
      
      ((RailYard)getActiveObject()).on_CarHitsCar_xjal(car, side, other, otherside);
    }
  }
  /**
   * The event of a car reaching its callback position.
   */
  public static class CarAtCallback extends DynamicEvent {
    private static final long serialVersionUID = 1195018742367L;
    
    public RailCar car;
    
    public CarAtCallback(RailYard root, double offset, RailCar car) {
      super(root, offset);
      this.car = car;
    }
    
    public void execute() {
      super.execute();
      ((RailYard)getActiveObject()).on_CarAtCallback_xjal(car);
    }
    
  }
  
  private void writeObject(ObjectOutputStream out) {
    try {
      // Custom data is written after the default fields; readObject() reads in the same order.
      out.defaultWriteObject();
      writeCustomData(out);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  private void readObject(ObjectInputStream in) {
    try {
      in.defaultReadObject();
      finishReadObject_xjal(in, RailYard.class);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  @SuppressWarnings("all")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
  
}
