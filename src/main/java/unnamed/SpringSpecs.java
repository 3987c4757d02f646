/*
 * Builds six shared animation specs once, when the class loads. Each is made from two floats
 * passed to the same factory call with the same trailing arguments.
 */
package unnamed;

public final class SpringSpecs {

  /**
   * The specs are static fields, so no instance is needed to read them.
   */
  public static final SpringSpecs INSTANCE = new SpringSpecs();
  public static final androidx.compose.animation.core.j LowStiffnessSpring;
  public static final androidx.compose.animation.core.j HighStiffnessSpring;
  public static final androidx.compose.animation.core.j BouncySpring;
  public static final androidx.compose.animation.core.j FastSpring;
  public static final androidx.compose.animation.core.j SlowSpring;
  public static final androidx.compose.animation.core.j MediumSpring;

  static {
    // The first float has two values: 1.0 for FastSpring, SlowSpring and MediumSpring, and 0.9 for
    // the other three.
    float fullDamping = 1.0f;
    float fastStiffness = 1600.0f;
    FastSpring = androidx.compose.animation.core.f.c(fullDamping, fastStiffness, null, 4, null);
    float partialDamping = 0.9f;
    float lowStiffness = 700.0f;
    LowStiffnessSpring = androidx.compose.animation.core.f.c(partialDamping, lowStiffness, null, 4, null);
    // 1400 is double LowStiffnessSpring's 700.
    HighStiffnessSpring = androidx.compose.animation.core.f.c(partialDamping, 1400.0f, null, 4, null);
    BouncySpring = androidx.compose.animation.core.f.c(partialDamping, 300.0f, null, 4, null);
    // 3800 is the largest second value of the six, above FastSpring's 1600.
    SlowSpring = androidx.compose.animation.core.f.c(fullDamping, 3800.0f, null, 4, null);
    MediumSpring = androidx.compose.animation.core.f.c(fullDamping, 800.0f, null, 4, null);
  }
}
