package fntd.tracking;

/**
 * options of the {@link FNTDParticleLinker}, filled in by {@link FNTDtracks#linkParticles}
 */
public class FNTDlinkerOptions {

	/** number of following slices searched for a successor */
	public int linkrange;
	/** largest distance per slice of gap to a successor of a spot without predecessor, in pixels */
	public int displacement;
	/** number of last links whose mean step predicts the next position */
	public int angle_history;
	/** largest distance of a successor from the predicted position, in pixels */
	public float radius;
	/** a join of two tracks may cost this factor times the mean link cost of the two */
	public float relink_cost_factor;
	/** largest distance of a joined track's first spot from the predicted position, in pixels */
	public float relink_distance;
	/** weight of the distance in the link cost */
	public float l_d;
	/** weight of the intensity change in the link cost */
	public float l_i;
	/** weight of the velocity change in the link cost */
	public float l_v;
	/** weight of the angle in the link cost */
	public float l_a;
	/** largest angle between a step and the mean step before it, in degrees */
	public float max_angle;
}
