package game.obj;

import javax.microedition.lcdui.Graphics;

import game.road.Road;
import pelnetor.math.MathUtils;
import pelnetor.seed3D.drivers.SceneRenderer;
import pelnetor.seed3D.drivers.SpriteAnimator;
import pelnetor.seed3D.math.Vector3;
import pelnetor.tools.BinaryPropertyTable;

/**
 * Car state and per-step driving physics along a Road, in 16.16 fixed point (65536 is 1.0) unless
 * noted otherwise.
 */
final public class CarPhysics
{
	
	private static final long	ONE	= 65536L;
	
	private long[] steerTable;
	
	public int roadSegment;
	
	private long[] accelThresholds;

	private long[] actionAngles;
	
	/**
	 * Speed taken off on each hard clip once the car is going faster than 5 units; 2.0 in 16.16.
	 */
	public static long powerDecay = ONE << 1;
	
	public static Vector3	cameraPos	= new Vector3();
	
	/** Road direction smoothed over time. */
	public static Vector3	smoothedDirection	= new Vector3(0L, 0L, -1L);
	
	/**
	 * Speed taken off per update while the wheel is turned and speed is above speedLimit; 2.0 in
	 * 16.16.
	 */
	private static int dragLoss = 2 << 16;
	
	/**
	 * Speed above which steering costs dragLoss; 20.0 in 16.16.
	 */
	private static int speedLimit = 20 << 16;
	
	private long moveSpeed;
	
	private int steerWheel;
	
	Road road; //road that the car is driving along
	
	/** When set, the car brakes instead of responding to input. */
	public boolean autoPilot;
	
	/** The wheel steering angle. */
	public long steerAngle;
	
	/** The maximum speed of the car. */
	public long maxSpeed;
	
	/** The acceleration of the car. */
	public long acceleration;
	
	/** The carWidth of the car. */
	public long carWidth;
	
	/** Throttle factor scaling the maximum speed, x 65536. */
	public long throttle; 
	
	/** The car angle on screen. */
	public long carAngle;
	
	/** Rate of steering at the current point in time. */
	public long steerRate;
	
	public long startLineDistance;
	
	public int lapIndex;
	
	/** Lateral offset of the car from the road. */
	public long lateralOffset;
	
	public int lap;
	
	/** Current position along the road's arclength. */
	public long trackPosition;
	
	/** Position of the car in the world. */
	public Vector3	position;
	
	/** Speed of the car in the engine. */
	public long	speed;
	
	/**
	 * Tracks the current direction that the car is facing.
	 */
	public Vector3	heading;
	
	/** Determine if the car is breaking. */
	public boolean braking;
	
	/** Tracks last cal position in track arclength. */
	public long previousPos;
	
	/** Tracks clipping and colliding off track. */
	Vector3	offsetVector;

	Vector3	roadDirection;
	
	Vector3	roadPoint;
	
	/** Animation set offset, 1 while braking. */
	byte colorSet;

	public boolean steering;
	
	Vector3	renderPos;
	
	SpriteAnimator actionSprite;
	
	public static boolean	simulating = false;
	
	private long stepDistance;
	
	/** Slip angle in degrees,between segment and heading directions.
	 * Warning: Always update this when road segment and heading values are updated    
	 */
	private long slipAngle;
	
	private long turnLimit; // CAR angle turning limit (absolute)
	
	private long deltaAngle;
	
	private long revAngle; 
	
	/** Force applied to car when breaking. */
	private long brakeForce;
	
	private boolean steerPositive;

	private Vector3	previousHeading;
	
	public CarPhysics()
	{
		previousPos	= 0L;
		heading		= new Vector3(0, 0, -ONE);
		position	= new Vector3();
		autoPilot	= false;
		startLineDistance		= 0L;
		offsetVector = new Vector3();
		roadSegment = 0;
		trackPosition = 0;
		lateralOffset = 0;
		speed = 0;
		roadDirection = new Vector3(0, 0, -ONE);
		steerRate = 0;
		braking = false;
		steering = false;
		throttle = ONE;
		steerTable	= null;
		renderPos = new Vector3();
		moveSpeed = 0L;
	    steerPositive = false;
	    steerWheel = 0;
	    steerAngle = 0L;
	    brakeForce	= (ONE * 5);
	    stepDistance = 0L;
	    turnLimit = 0L;
	    revAngle = 0L;
	    deltaAngle = 0L;
	    actionAngles = new long[5];
	    accelThresholds = new long[5];
	    slipAngle	= 0L;
		previousHeading	= new Vector3();
		simulating		= false;
	}
	  
	/**
	 * Load car
	 */

	public final void load(final Road pRoad, final String pURL, final BinaryPropertyTable pTrackProp)
	{
		road = pRoad;
		final BinaryPropertyTable lCar = new BinaryPropertyTable(pURL);
		readConfig(lCar);
		initAnimation(lCar);
		carWidth = lCar.getLong("bw");
	}
	
	/**
	 * Performs a hard clip on the car if its out of bounds, by pushing it back towards the road. A penalty is
	 * applied to the speed.
	 */
	public final void correctOffset(final long delta)
	{
		roadPoint = road.pointAtDistance(this.trackPosition);
		long effectiveOffset;
		if(this.lateralOffset > 0L)
		{
			// The car's outer edge is used: half its width is added on the side the car is offset
			// to.
			effectiveOffset = this.lateralOffset + this.carWidth / 2L;
		}
		else
		{
			effectiveOffset = this.lateralOffset - this.carWidth / 2L;
		}
		// Road half-width plus curb, scaled by 20 to match lateralOffset units, since Road divides
		// the configured widths by 20.
		long maxOffset = (road.roadWidth / 2L + road.sideWidth) * 20L;
		if(Math.abs(effectiveOffset) > maxOffset)
		{
			long leftOffset = Math.abs(effectiveOffset) - maxOffset;
			long diffX = position.x - roadPoint.x;
			long diffZ = position.z - roadPoint.z;
			// Push direction runs from the road point to the car in the ground plane; its length
			// is set to the overshoot so only the excess is removed.
			offsetVector = new Vector3(diffX, 0L, diffZ);
			offsetVector.setLength(leftOffset);
			position.subtract(offsetVector);
			if(this.speed > ONE * 5L)
			{
				this.speed -= CarPhysics.powerDecay;
			}
		}
	}

	private void readConfig(BinaryPropertyTable table)
	{
		// Configured top speed is multiplied by 10/36, e.g. 360 becomes 100.
		maxSpeed = table.getLong("mv")*10L/36L;
		acceleration = table.getLong("acc");
		steerTable = table.getLongArray("td");
		deltaAngle = table.getLong("deltAngle");
		revAngle = table.getLong("revAngle");
		turnLimit = table.getLong("turnLimit");
		actionAngles = table.getLongArray("action");
		accelThresholds = table.getLongArray("ac");
		System.out.println(actionAngles);
	}	

	final long clampSpeed(long originSpeed, final long delta)
	{
		// Throttle is 16.16, so a throttle of 65536 keeps maxSpeed unchanged.
		long maxSpeed = (throttle * this.maxSpeed) >> 16;
		long speed;
		// Speed is capped at 80% of the throttled maximum, e.g. a maximum of 100 caps at 80.
		if((speed = originSpeed + ((this.acceleration * delta * 6L) >> 16)) > maxSpeed * 4L / 5L)
		{
			speed = maxSpeed * 4L / 5L;
		}
		return speed;
	}

	/**
	 * Update car position parameters.
	 */
	
	public final void step(final int key, final long delta)
	{
		simulate(key, delta);
	}
	  
	/** Initialize car animation. */
	private void initAnimation(final BinaryPropertyTable pCar)
	{
		smoothedDirection	= new Vector3(0L, 0L, -1L);
		final int lPalette = pCar.getInt("CarName");
		actionSprite = new SpriteAnimator("CarAction1",(byte) lPalette);
	}

	/** Render the car on the screen. */
	
	public final void render(final Graphics g, final SceneRenderer r)
	{
		this.renderPos.set(this.position);
		r.viewMatrix.transform(this.renderPos);
		int x = r.projectX(this.renderPos);
		int y = r.projectY(this.renderPos);
		this.actionSprite.draw(g, x, y);
	}
	  
	public final void updateAnimation()
	{
		// Sprite animations come in groups of 7 per colorSet: 0 straight, 4 to 6 for positive
		// angles, 1 to 3 for negative ones. Later checks override earlier ones, so the largest
		// matching threshold wins.
		if(Math.abs(carAngle) < actionAngles[0])
			actionSprite.setAnimation(0 + colorSet * 7);
		if(carAngle > actionAngles[2])
		{
			this.actionSprite.setAnimation(6 + colorSet * 7);
		}
		else
			if(carAngle > actionAngles[1])
			{
				this.actionSprite.setAnimation(5 + colorSet * 7);
			}
			else
				if(carAngle >= actionAngles[0])
				{
					this.actionSprite.setAnimation(4 + colorSet * 7);
				}
		if(carAngle < -actionAngles[2])
		{
			this.actionSprite.setAnimation(3 + colorSet * 7);
		}
		else
			if(carAngle < -actionAngles[1])
			{
				this.actionSprite.setAnimation(2 + colorSet * 7);
			}
			else
				if(carAngle <= -actionAngles[0])
				{
					this.actionSprite.setAnimation(1 + colorSet * 7);
				}
	}

	
	/**
	 * Order matters: input rotates the heading, force turns heading into moveSpeed, position then
	 * advances, the clip corrects it, and road state is refreshed last for the next step.
	 */
	public final void simulate(final int key, final long delta)
	{
		applyInput(key, delta);
		updateForce(delta);
		updateAngle(delta);
		correctOffset(delta);
		updateState();
	}
	
	public final void applyInput(final int key, final long delta)
	{
		// With autopilot and sky blending on, the car only brakes; steering, heading rotation and
		// steerWheel are left untouched.
		if(this.autoPilot && SceneRenderer.skyBlend)
		{
			this.colorSet = 1;
			this.braking = true;
			return;
		}
		// Key codes: -2 brakes, -3 steers one way, -4 the other.
		if(key == -2)
		{
			this.colorSet = 1;
			this.braking = true;
		}
		else
		{
			this.colorSet = 0;
			this.braking = false;
		}
		this.steering = false;
		this.steerRate = 0L;
		if(key == -3)
		{
			this.steering = true;
			this.steerPositive = true;
			// Turning against the current wheel direction quickly shrinks the wheel count first,
			// dividing it by 4, before building up the other way.
			if(this.steerWheel < 0)
			{
				this.steerWheel /= 4;
			}
			else
			{
				this.steerWheel += 1;
			}
			this.steerAngle = this.steerTable[0];
			this.steerRate = computeSteer(this.steerAngle);
		}
		else
			if(key == -4)
			{
				this.steering = true;
				this.steerPositive = false;
				if(this.steerWheel > 0)
				{
					this.steerWheel /= 4;
				}
				else
				{
					this.steerWheel += -1;
				}
				this.steerAngle = -this.steerTable[0];
				this.steerRate = computeSteer(this.steerAngle);
			}
		if(!this.steering)
		{
			this.steerWheel /= 4;
			// With no steering input the heading turns back toward the road at a rate proportional
			// to the slip angle.
			this.steerRate = (-this.slipAngle * this.revAngle) >> 16;
		}
		// The heading before rotation is kept so updateSpeed can scale speed by the cosine of the
		// turn.
		previousHeading.set(heading);
		heading.rotateY(steerRate);
	}
	
	private void updateForce(final long delta)
	{
		if(this.autoPilot)
		{
			this.braking = true;
		}
		if(simulating)
		{
			if(this.braking)
			{
				this.speed -= this.brakeForce;
				moveSpeed = updateSpeed(delta);
				// Below one brake step the car stops fully, so braking never drives speed
				// negative.
				if(this.speed < this.brakeForce)
				{
					this.speed = 0L;
					moveSpeed = 0L;
				}
			}
			else
			{
				moveSpeed = updateSpeed(delta);
			}
			
			// Only the heading component along the road direction advances trackPosition; driving
			// sideways moves the car without progress.
			final long	segMatchFactor	= ((this.heading.x * this.roadDirection.x + this.heading.z * this.roadDirection.z) >> 16);
			stepDistance = ((this.moveSpeed * segMatchFactor) >> 16);
		}
	}

	private void updateAngle(final long delta)
	{
		this.position.x+= ((this.heading.x * this.moveSpeed) >> 16);
		this.position.z+= ((this.heading.z * this.moveSpeed) >> 16);
		this.position.y = 0L;
		updateCamera(trackPosition, delta);
		// Larger absolute wheel counts select larger sprite angles; accelThresholds is 16.16,
		// hence the shift. The 256 is added to the chosen angle.
		if(Math.abs(this.steerWheel) > this.accelThresholds[4] >>16)
		{
			this.carAngle = this.actionAngles[4] + 256L;
		}
		else
			if(Math.abs(this.steerWheel) > this.accelThresholds[3] >>16)
			{
				this.carAngle = this.actionAngles[3] + 256L;
			}
			else
				if(Math.abs(this.steerWheel) > this.accelThresholds[2] >>16)
				{
					this.carAngle = this.actionAngles[2] + 256L;
				}
				else
					if(Math.abs(this.steerWheel) > this.accelThresholds[1] >>16)
					{
						this.carAngle = this.actionAngles[1] + 256L;
					}
					else if(Math.abs(this.steerWheel) > this.accelThresholds[0] >>16)
					{
						this.carAngle = this.actionAngles[0] + 256L;
					}
					else
					{
						this.carAngle = 0L;
					}
		// A positive wheel count gives a negative carAngle.
		this.carAngle = (this.steerWheel > 0) ? (-this.carAngle) : this.carAngle;
		updateAnimation();
	}
	private void updateState()
	{
		// The segment search starts from the previous segment, so roadSegment must stay valid
		// between steps.
		previousPos = this.trackPosition;
		this.trackPosition += this.stepDistance;

		this.roadSegment = this.road.segmentIndex(this.trackPosition, this.roadSegment);
		this.lateralOffset = this.road.segmentDistance(this.position.x, this.position.z,
				this.roadSegment);
		this.roadDirection.set(this.road.directionAt(this.roadSegment));
		this.roadDirection.normalize();
		// slipAngle must be recomputed whenever heading or roadDirection changes, because
		// computeSteer and the return-to-road rate depend on it.
		slipAngle	= angleBetween(this.heading, this.roadDirection);
	}
	
	/**
	 * Computes the heading change for the given steering angle.
	 */
	private long computeSteer(final long steer)
	{
		long computedAngle = 0L;
		// If steering goes the same way as the slip, the turn is bounded by turnLimit. 205887 is
		// pi in 16.16, so the expression converts degrees to radians and the reverse.
		if(slipAngle * steer >= 0L)
		{
			final long frontTireAngle = ((this.slipAngle * 205887L / 180L) >> 16);
			if(Math.abs(frontTireAngle + this.deltaAngle) > this.turnLimit)
			{
				final long frontTireAngle2 = this.turnLimit - Math.abs(frontTireAngle);
				computedAngle = this.slipAngle > 0L ? frontTireAngle2 : -frontTireAngle2;
				computedAngle = (computedAngle * 180L << 16) / 205887L;
			}
			else
			{
				computedAngle = (-this.deltaAngle * 180L << 16) / 205887L;
				computedAngle = (steer > 0L) ? (-computedAngle) : computedAngle;
			}
		}
		else if(slipAngle * steer < 0L)
		{
			// Steering against the slip turns in proportion to the slip and the steer magnitude.
			computedAngle = (-slipAngle * (Math.abs(steer))) >> 16;
		}
		return computedAngle;
	}

	/**
	 * Calculates the signed angle between 2 vectors, in degrees.
	 */
	private long angleBetween(final Vector3 vec1, final Vector3 vec2)
	{
		// The sign of the 2D cross product gives the turn direction; arcCos gives only the size of
		// the angle.
		long sign = (vec1.x * vec2.z - vec1.z * vec2.x) >> 16;
		
		long radians = MathUtils.arcCos(vec1.dot(vec2));
		radians = sign < 0L ? (-radians) : radians;
		final long degrees = (radians * 180L << 16) / 205887L;
		return degrees;
	}
	
	/** Updates the camera position and the smoothed road direction. */
	public final void updateCamera(final long dist, final long delta)
	{
		cameraPos.set(position);
		// The camera sits 50.0 units above the car.
		cameraPos.y += 3276800L;
		long blend;
		// The blend weight is twice the frame time, capped at 1.0 so the smoothed direction never
		// overshoots the road direction.
		if((blend = delta * 2L) > ONE)
		{
			blend = ONE;
		}
		smoothedDirection.x += ((roadDirection.x - smoothedDirection.x) * blend) >> 16;
		smoothedDirection.y += ((roadDirection.y - smoothedDirection.y) * blend) >> 16;
		smoothedDirection.z += ((roadDirection.z - smoothedDirection.z) * blend) >> 16;
		smoothedDirection.normalize();
	}
	
	final long updateSpeed( long delta ) {
		long currentSpeed = this.speed < 0L ? 0L : this.speed;
		//accelerate, limited by the maximum speed
		long safeSpeed = this.clampSpeed(currentSpeed, delta);
		//scale by the cosine between the current and previous heading
		long newSpeed = (safeSpeed 
				* ( (this.heading.x * previousHeading.x + this.heading.z 
						* previousHeading.z) >> 16 )
				) >> 16;
		//rate of speed loss while steering fast
		if( this.steerWheel != 0
				&& this.speed > CarPhysics.speedLimit )
			newSpeed -= CarPhysics.dragLoss;
		this.speed = newSpeed;
		//distance moved, from the average of the old and new speed
		return (((currentSpeed+newSpeed) * delta)>>16) / 2 *20 * 7 / 8;
	}
}
