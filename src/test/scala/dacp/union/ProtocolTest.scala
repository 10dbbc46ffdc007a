package dacp.union

import dacp.TestSupport.{fails, tempDir}
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import scala.jdk.CollectionConverters._

class ProtocolTest:
  @Test def requestFields(): Unit =
    val body = Json.parse("""{"name":"a","limit":5,"big":99999999999999999999,"ratio":1.5}""")
    Json.fields(body, Set("name", "limit"), Set("big", "ratio"))
    fails("invalid request fields")(Json.fields(body, Set("name", "limit"), Set("big")))
    fails("invalid request fields")(Json.fields(body, Set("name", "limit", "id"), Set("big", "ratio")))
    assertEquals(5L, Json.number(body, "limit", 1, 5))
    for (k, max) <- Seq("limit" -> 4L, "big" -> Long.MaxValue, "ratio" -> 5L) do
      fails(s"invalid $k")(Json.number(body, k, 1, max))
    assertEquals("dacp://[::1]:8815", Json.origin("dacp://[::1]"))
    fails("expected dacp://host:port Flight origin")(Json.origin("dacp://node:9000/ds"))

  @Test def files(): Unit =
    val dir = tempDir()
    val path = dir.resolve("state.json")
    Json.write(path, Json.obj().put("a", 1))
    assertEquals(1, Json.read(path).path("a").asInt)
    assertEquals(Seq("state.json"), Files.list(dir).iterator.asScala.toSeq.map(dir.relativize(_).toString))
    val yaml = dir.resolve("plan.yaml")
    Files.writeString(yaml, "steps:\n  - id: s1\n")
    assertEquals("s1", Json.yaml(yaml).path("steps").path(0).path("id").asText)
    Files.writeString(yaml, "a: 1\na: 2\n")
    fails("duplicate key")(Json.yaml(yaml))
