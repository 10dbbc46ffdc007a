package dacp.union

import dacp.TestSupport.fails
import org.junit.Assert.assertEquals
import org.junit.Test

class PhysicalPlanningTest:
  @Test def defaults(): Unit =
    val optimizer = new PhysicalPlanOptimizer {}
    val target = PlanningTarget("n1", 2)
    val step = PlanningStep("s1", Vector.empty)
    val input = PlanningInput(Vector(step), Vector(target))
    optimizer.validate(Map.empty)
    fails("optimizer does not accept settings")(optimizer.validate(Map("beam" -> "4")))
    assertEquals(None, optimizer.estimate(input, step, target, 0, Map.empty))
    assertEquals(None, optimizer.link(input, target, target, Map.empty))
    assertEquals(Vector.empty, optimizer.candidates(input, Map.empty))
    val plan = PlanEstimate(Map("s1" -> "n1"), 1250.0, 0, 1, Map.empty, Vector.empty, Vector.empty)
    assertEquals(1250.0, optimizer.score(plan, Map.empty), 0.0)
