/*
 * Runs a sprite effect for a GameObject whose shape kind picks the effect in reset. Each particle
 * owns an Animator drawn from a static pool shared by all instances. Its three floats at index
 * times three hold x, y and z in the positions, velocities and accelerations arrays. onEvent
 * advances the animators and computes render positions as p + v*t + a*t*t/2. It releases the
 * animators and marks the object finished once none is playing. render draws each playing particle
 * whose start time has passed, at layer 64 only, scaling it by phase.
 */
package unnamed;

import java.util.Random;
import java.util.Stack;
import java.util.Vector;

public final class ParticleSystem extends GameObject
{
	/**
	 * Index i in this stack matches slots 3i to 3i+2 of the float arrays and entry i of lifetimes
	 * and startTimes, so at most 16 particles fit.
	 */
	private Stack particles;

	private float[] positions;
	/**
	 * Filled by onEvent and read by render, while positions holds each particle's starting point.
	 */
	private float[] renderPositions;
	private float[] velocities;
	private float[] accelerations;
	/**
	 * Remaining milliseconds per particle. Only respawn sets them above zero.
	 */
	private int[] lifetimes;
	/**
	 * Elapsed time in ms at which a particle begins moving and may be drawn.
	 */
	private int[] startTimes;

	private TexturePart surface;
	/**
	 * Holds the kind code matched in reset. render uses it to pick the scale, and onEvent uses it
	 * to decide on per-particle timing and respawn.
	 */
	private int phase;
	private int elapsed;
	
	/**
	 * Static, so animators released by one system can be taken by any other.
	 */
	private static final Stack pool = new Stack();
	private static final Random random = new Random();

	/**
	 * Each ...Uv table is assigned to an animator's frameTimes, and the matching ...Sizes table is
	 * passed to setTrackLengths.
	 */
	private static final int[] spawnUv = {128, 128, 160, 128, 192, 128};
	private static final int[] spawnSizes = {80, 60, 40};

	private static final int[] rootUv = {0, 224};
	private static final int[] rootSizes = {140};

	private static final int[] trailUv =
	{
		32, 224, 64, 224, 96,  224,
		128, 224, 160, 224, 192, 224,
		223, 224, 0, 192, 32, 192,
		64, 192, 96, 192, 128, 192,
		160, 192, 192, 192, 223, 192
	};
	private static final int[] trailSizes =
	{
		45, 35, 35, 35, 35, 35, 35, 35, 35, 45, 55, 65, 75, 75, 85
	};

	private static final int[] bigSizes =
	{
		75, 75, 75, 75, 75, 75, 75, 75, 75, 75, 75, 75, 85, 85, 95
	};

	private static final int[] burstUv =
	{
		0, 160, 32, 160, 64, 160, 96, 160,
		128, 160, 160, 160, 192, 160, 223, 160
	};
	private static final int[] burstSizes = {105, 105, 105, 105, 105, 105, 105, 105};

	private static final int[] pulseUv = {0, 128};
	private static final int[] pulseSizes = {75};

	private static final int[] fadeUv = {32, 128, 64, 128, 96, 128};
	private static final int[] fadeSizes = {75, 75, 75};

	/**
	 * One matrix reused for every particle drawn by any instance, overwritten before each draw.
	 */
	private static final Matrix scratchMatrix = new Matrix();



	/**
	 * Grows or shrinks the stack to p_Count. For example, with 3 held, a count of 8 obtains 5 and
	 * a count of 0 recycles 3.
	 */
	private static final void fill(Stack p_Stack, int p_Count, TexturePart p_Surface)
	{
		int l_Diff = p_Count - p_Stack.size();
		if (l_Diff < 0)
		{
			recycle(p_Stack, -l_Diff);
		}
		else if (l_Diff > 0)
		{
			obtain(p_Stack, l_Diff, p_Surface);
		}
	}

	private static final void recycle(Stack p_Stack, int p_Count)
	{
		for (int i = 0; i < p_Count; ++i)
		{
			// Pops from the top, so the highest-index particles are released first.
			pool.push(p_Stack.pop());
		}
	}

	private static final void obtain(Stack p_Stack, int p_Count, TexturePart p_Surface)
	{
		// Creates new animators on p_Surface only when the pool is short. Animators already pooled
		// are reused as they are.
		while (p_Count > pool.size())
		{
			pool.addElement(new Animator(true, p_Surface, 32, -32, null, null));
		}

		for (int i = 0; i < p_Count; ++i)
		{
			p_Stack.push(pool.pop());
		}
	}

	public static final void clearPool()
	{
		// Drops pooled animators only. Those held by live systems stay in their stacks.
		pool.removeAllElements();
	}



	public ParticleSystem(TexturePart p_Surface)
	{
		super(-1, 0, 0, 0, 0, -1, -1);

		surface = p_Surface;
		particles = new Stack();
		// 48 floats hold 16 particles times 3 axes.
		positions = new float[48];
		renderPositions = new float[48];
		velocities = new float[48];
		accelerations = new float[48];
		lifetimes = new int[16];
		startTimes = new int[16];
	}
	
	private void respawn(int index)
	{
		// Particle 2, for example, uses slots 6, 7 and 8.
		int l_X = index * 3 + 0, l_Y = l_X + 1, l_Z = l_Y + 1;

		positions[l_X] = 0.0F;
		positions[l_Y] = 0.0F;
		positions[l_Z] = 0.0F;

		renderPositions[l_X] = 0.0f;
		renderPositions[l_Y] = 0.0f;
		renderPositions[l_Z] = 0.0f;

		// nextFloat is in [0,1), so x and z velocities fall in [-2,2) and y falls in [5,9).
		velocities[l_X] = (random.nextFloat() - 0.5f) * 4;
		velocities[l_Y] = 5 + random.nextFloat() * 4;
		velocities[l_Z] = (random.nextFloat() - 0.5f) * 4;

		accelerations[l_X] = 0.0f;
		accelerations[l_Y] = 0.0f;
		accelerations[l_Z] = 0.0f;

		// Lifetime is 512 to 1023 ms, and the start is delayed 0 to 255 ms past the current
		// elapsed time.
		lifetimes[index] = 512 + random.nextInt(512);
		startTimes[index] = elapsed + random.nextInt(256);
	}

	public final void finish()
	{
		// Returns every animator to the pool before the base class finishes.
		fill(particles, 0, surface);
		super.finish();
	}

	public final void reset()
	{
		super.reset();
		elapsed = 0;
		// Each effect starts from rest: start times, lifetimes and motion left by an earlier
		// effect are cleared.
		for (int i = 0; i < lifetimes.length; ++i)
		{
			lifetimes[i] = 0;
			startTimes[i] = 0;
		}
		for (int i = 0; i < positions.length; ++i)
		{
			positions[i] = renderPositions[i] = velocities[i] = accelerations[i] = 0.0f;
		}
		Shape p = shape;

		// Kinds are tested in this order and the first match wins.
		if (p.isKindOf(78))
		{
			Vector v = particles;
			fill(particles, 1, surface);
			int s = v.size();
			for (int i = 0; i < s; ++i)
			{
				Animator a = (Animator)v.elementAt(i);
				Level sk = a.getTrack();
				sk.level = 65;

				a.frameTimes = spawnUv;
				a.setTrackLengths(spawnSizes);
				a.start(true, false);

				int l_X = i * 3 + 0, l_Y = l_X + 1, l_Z = l_Y + 1;

				positions[l_X] = 0.0f;
				positions[l_Y] = 0.5f;
				positions[l_Z] = 0.0f;

				renderPositions[l_X] = 0.0f;
				renderPositions[l_Y] = 0.5f;
				renderPositions[l_Z] = 0.0f;

				velocities[l_X] = 0.0f;
				velocities[l_Y] = 0.0f;
				velocities[l_Z] = 0.0f;

				accelerations[l_X] = 0.0f;
				accelerations[l_Y] = 0.0f;
 				accelerations[l_Z] = 0.0f;

				startTimes[i] = elapsed;
			}
			phase = 78;
		}
		else if (p.isKindOf(85)) // particles respawn when their lifetime runs out
		{
			Vector v = particles;
			// Eight particles, each launched from the origin with a random delay and lifetime.
			fill(particles, 8, surface);
			int s = v.size();
			for (int i = 0; i < s; ++i)
			{
				Animator a = (Animator)v.elementAt(i);
				Level sk = a.getTrack();
				sk.level = 66;

				a.frameTimes = burstUv;
				a.setTrackLengths(burstSizes);
				a.start(true, true);

				respawn(i);
			}
			phase = 85; 
		}
		else if (p.isKindOf(86))
		{
			Vector v = particles;
			fill(particles, 1, surface);
			int s = v.size();
			for (int i = 0; i < s; ++i)
			{
				Animator a = (Animator)v.elementAt(i);
				Level sk = a.getTrack();
				sk.level = 65;

				a.frameTimes = pulseUv;
				a.setTrackLengths(pulseSizes);
				a.start(true, true);
			}
			phase = 86;
		}
		else if (p.isKindOf(87))
		{
			Vector v = particles;
			fill(particles, 1, surface);
			int s = v.size();
			for (int i = 0; i < s; ++i)
			{
				Animator a = (Animator)v.elementAt(i);
				Level sk = a.getTrack();
				sk.level = 65;

				a.frameTimes = fadeUv;
				a.setTrackLengths(fadeSizes);
				a.start(true, false);
			}
			phase = 87;
		}
		else if (p.isKindOf(79))
		{
			Vector v = particles;
			fill(particles, 15, surface);
			int s = v.size();
			for (int i = 0; i < s; ++i)
			{
				Animator a = (Animator)v.elementAt(i);
				Level sk = a.getTrack();
				sk.level = 65;

				int l_X = i * 3 + 0, l_Y = l_X + 1, l_Z = l_Y + 1;

				positions[l_X] = 0.0f;
				positions[l_Y] = 0.0f;
				positions[l_Z] = 0.0f;

				renderPositions[l_X] = 0.0f;
				renderPositions[l_Y] = 0.0f;
				renderPositions[l_Z] = 0.0f;

				startTimes[i] = elapsed;

				accelerations[l_X] = 0.0f;
 				accelerations[l_Z] = 0.0f;

				// Particle 0 is the root, particles 1 to 4 use trailSizes (4 with a slow vertical
				// rise), and 5 to 14 use bigSizes.
				if (i < 1) // root
				{
					a.frameTimes = rootUv;
					a.setTrackLengths(rootSizes);

					velocities[l_X] = 0.0f;
					velocities[l_Y] = 0.0f;
					velocities[l_Z] = 0.0f;
					
					accelerations[l_Y] = -0.2f;
				}
				else
				{
					a.frameTimes = trailUv;
				
					if (i < 5)
					{
						a.setTrackLengths(trailSizes);

						if (i == 4)
						{
							velocities[l_X] = 0.0f;
							velocities[l_Y] = 19 + random.nextFloat() * 2;
							velocities[l_Z] = 0.0f;

							accelerations[l_Y] = -0.2f;
						}
						else
						{
							velocities[l_X] = (random.nextFloat() - 0.5f) * 12;
							// With vy in [70,80) and ay of -115.8, the peak comes at about t =
							// 70/115.8, roughly 0.6 s, for the slowest particle.
							velocities[l_Y] = 70 + random.nextFloat() * 10;
							velocities[l_Z] = (random.nextFloat() - 0.5f) * 12;

							accelerations[l_Y] = -115.8f;
						}
					}
					else
					{
						a.setTrackLengths(bigSizes);
						
						// x and z fall in [-12.5,12.5) and y in [40,50).
						velocities[l_X] = (random.nextFloat() - 0.5f) * 25;
						velocities[l_Y] = 40 + random.nextFloat() * 10;
						velocities[l_Z] = (random.nextFloat() - 0.5f) * 25;

						accelerations[l_Y] = -70.8f;
					}
				}
				a.start(true, false);
			}
			phase = 79;
		} 
		else
		{
			// An unmatched kind releases all animators and leaves phase unchanged.
			fill(particles, 0, surface);
		}
	}

	public final void step(int ms)
	{
		Shape p = shape;
		// Only kind 79 advances through step.
		if (p.isKindOf(79))
		{
			onEvent(ms);
		}
	}

	public final void onEvent(int ms)
	{
		boolean l_Finished = true;
		elapsed += ms;
		// Shared time since reset, used for every particle except in phase 85.
		float l_TimeSeconds = (float)elapsed * 0.001f;
		float l_AccelBy2 = l_TimeSeconds * l_TimeSeconds * 0.5f;

		Vector v = particles;
		int l_Size = v.size();
		int l_I = 0;
		float[] rpos = renderPositions;
		float[] pos = positions;
		float[] vel = velocities;
		float[] accel = accelerations;
		for (int i = 0; i < l_Size; ++i, l_I += 3)
		{
			Animator a = (Animator)v.elementAt(i);
			a.advance(ms);

			// Lifetime counts down only after the particle has started. For example, 600 ms at 100
			// ms per update reaches 0 after 6 updates, and then only phase 85 respawns the
			// particle.
			if (lifetimes[i] > 0)
			{
				if (startTimes[i] < elapsed)
				{
					lifetimes[i] -= ms;
					if (phase == 85)
					{
						if (lifetimes[i] <= 0)
						{
							respawn(i);
						}
					}
				}
			}

			if (a.playing)
			{
				l_Finished = false;
			}

			// A particle that has not started keeps its previous render position.
			if (elapsed >= startTimes[i])
			{
				int l_X = l_I + 0, l_Y = l_X + 1, l_Z = l_Y + 1;
				if (phase == 85)
				{
					// Time is measured from this particle's own start, because respawn resets it
					// to the origin. With elapsed 1200 and a start of 1000, t is 0.2 s and t*t/2
					// is 0.02.
					l_TimeSeconds = (float)(elapsed - startTimes[i]) * 0.001f;
					l_AccelBy2 = l_TimeSeconds * l_TimeSeconds * 0.5f;
				}
				// For example, vy 75, ay -115.8 and t 0.5 give y = 37.5 - 14.475 = 23.025.
				rpos[l_X] = pos[l_X] + vel[l_X] * l_TimeSeconds + accel[l_X] * l_AccelBy2;
				rpos[l_Y] = pos[l_Y] + vel[l_Y] * l_TimeSeconds + accel[l_Y] * l_AccelBy2;
				rpos[l_Z] = pos[l_Z] + vel[l_Z] * l_TimeSeconds + accel[l_Z] * l_AccelBy2;
			}
		}

		// With no particles the flag stays true, so an empty system finishes on its first update.
		if (l_Finished)
		{
			fill(this.particles, 0, this.surface);
			super.finished = true;
		}
	}

	public final void render(Renderer r, ModelData md, int l)
	{
		// ignore anything except type 64
		if (l != 64)
		{
			return;
		}

		Vector p = particles;
		Matrix x = getTransform(this);
		float[] pos = renderPositions;
		int l_Count = p.size();
		int j = 0;
		for (int i = 0; i < l_Count; ++i, j += 3)
		{
			Animator a = (Animator)p.elementAt(i);
			if (a.playing)
			{
				if (elapsed >= startTimes[i])
				{
					Matrix t = scratchMatrix;
					// Copies the object transform, then moves to the particle, tilts 60 degrees
					// about X and scales.
					t.set(x);
					t.translate(pos[j + 0], pos[j + 1], pos[j + 2]);
					t.rotate(60.0F, 1.0F, 0.0F, 0.0F);
					if (phase == 78)
					{
						t.scale(4f, 4f, 4f);
					}
					else if (phase == 79)
					{
						// Follows the same split as reset: 0 is the root, 1 to 4 are trail and the
						// rest are big.
						if (i == 0)
						{
							t.scale(15, 15, 15);
						}
						else if (i < 5)
						{
							t.scale(12, 12, 12);
						}
						else
						{
							t.scale(0.6f, 0.6f, 0.6f);
						}
					}
					else if (phase == 85)
					{
						t.scale(5f, 5f, 5f);
					}
					else if (phase == 86)
					{
						t.scale(10f, 10f, 10f);
					}
					else if (phase == 87)
					{
						t.scale(3f, 3f, 3f);
					}
					r.drawNode(a, t);
				}
			}
		}
	}
}
