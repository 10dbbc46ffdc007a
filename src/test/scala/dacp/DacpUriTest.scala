package dacp

import dacp.TestSupport.fails
import org.junit.Assert.{assertEquals, assertFalse, assertTrue}
import org.junit.Test

class DacpUriTest:
  @Test def canonicalForms(): Unit =
    assertEquals("dacp://node.example:8815/ds/item", DacpUri.canonical("dacp://Node.Example/ds/item/"))
    assertEquals("dacp://[::1]:9000", DacpUri.origin("dacp://[::1]:9000/ds"))
    assertEquals("dacp://node:8815", DacpUri.node("dacp://node/"))
    fails("node must be a dacp URI without dataset path")(DacpUri.node("dacp://node/ds"))

  @Test def within(): Unit =
    assertTrue(DacpUri.within("dacp://node/ds/item", "dacp://node:8815/ds"))
    assertTrue(DacpUri.within("dacp://node/other", "dacp://node"))
    assertFalse(DacpUri.within("dacp://node/dsx", "dacp://node/ds"))
    assertFalse(DacpUri.within("dacp://node:9000/ds", "dacp://node"))

  @Test def rejectedForms(): Unit =
    for bad <- Seq("dacp://user@node/ds", "dacp://node/ds?q=1", "http://node/ds") do
      fails("expected dacp://host[:port]/dataset[/item]")(DacpUri.canonical(bad))
    for bad <- Seq("dacp://node/ds/../x", "dacp://node/ds/./x") do fails("invalid URI path")(DacpUri.canonical(bad))
    for bad <- Seq("dacp://node", "dacp://node/ds//x") do
      fails("missing dataset or empty path segment")(DacpUri.canonical(bad))
