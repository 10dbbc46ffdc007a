package dacp.union

import xstream.data.Plugin

/** A node that steps can be placed on, with its capacity, supported executors,
  * optional free memory and current queue delay.
  */
final case class PlanningTarget(
    id: String,
    capacity: Int,
    executors: Set[String] = Set.empty,
    freeMemory: Option[Long] = None,
    queueMs: Double = 0.0
)

final case class PlanningProfile(
    executor: String = "",
    runtime: String = "",
    fusionKey: Option[String] = None
)

final case class PlanningStep(
    id: String,
    dependencies: Vector[String],
    source: Option[(String, Option[Long])] = None,
    requested: Option[String] = None,
    operator: String = "",
    parameters: String = "{}",
    profiles: Map[String, PlanningProfile] = Map.empty,
    fusionBoundary: Boolean = false
)

/** The step graph, the placement targets and the search beam width. */
final case class PlanningInput(
    steps: Vector[PlanningStep],
    targets: Vector[PlanningTarget],
    beamWidth: Int = 32
)

/**
 * Only outputBytes is required. Omitted fields fall back to 100 ms compute, 500 ms startup and
 * zero memory.
 */
final case class StepEstimate(
    outputBytes: Double,
    computeMs: Double = 100.0,
    startupMs: Double = 500.0,
    memoryBytes: Long = 0L,
    confidence: String = "estimated"
)

/**
 * The default bandwidth of 1.0e8 bytes per second is 100 MB/s.
 */
final case class LinkEstimate(
    bytesPerSecond: Double = 1.0e8,
    latencyMs: Double = 2.0
)

final case class PlannedEdge(
    from: String,
    to: String,
    sourceNode: String,
    targetNode: String,
    bytes: Double,
    transferMs: Double,
    mode: String
)

/** A single execution unit: one or more steps run together on a node. */
final case class PlannedUnit(
    id: String,
    node: String,
    steps: Vector[String],
    runtime: String,
    mode: String
)

final case class PlanEstimate(
    placements: Map[String, String],
    completionMs: Double,
    transferBytes: Double,
    processes: Int,
    steps: Map[String, StepEstimate],
    edges: Vector[PlannedEdge],
    units: Vector[PlannedUnit]
)

/** Physical optimizer plugin. Every hook has a default that adds no
  * information, so implementations override only what they need.
  */
trait PhysicalPlanOptimizer extends Plugin {
  def validate(settings: Map[String, AnyRef]): Unit =
    // The default rejects any non-empty settings map with an IllegalArgumentException, so an
    // optimizer that reads settings must override validate too.
    require(settings.isEmpty, "optimizer does not accept settings")

  /**
   * None offers no estimate for this step on this node. The default offers none for any step.
   */
  def estimate(
      input: PlanningInput,
      step: PlanningStep,
      node: PlanningTarget,
      inputBytes: Double,
      settings: Map[String, AnyRef]
  ): Option[StepEstimate] = None

  /**
   * None offers no figures for this pair of targets, which is the default for every pair.
   */
  def link(
      input: PlanningInput,
      from: PlanningTarget,
      to: PlanningTarget,
      settings: Map[String, AnyRef]
  ): Option[LinkEstimate] = None

  /**
   * By default no candidate placement maps are proposed.
   */
  def candidates(
      input: PlanningInput,
      settings: Map[String, AnyRef]
  ): Vector[Map[String, String]] = Vector.empty

  /** Assigns a scalar cost to a plan; by default its completion time. */
  def score(plan: PlanEstimate, settings: Map[String, AnyRef]): Double =
    plan.completionMs
}
