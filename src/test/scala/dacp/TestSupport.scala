package dacp

import java.nio.file.{Files, Path}
import org.junit.Assert.{assertTrue, fail}

object TestSupport:
  def tempDir(): Path = Files.createTempDirectory("dacp-test").resolve("store")

  // Runs f and checks that it throws an exception whose message contains text.
  def fails(text: String)(f: => Any): Unit =
    try
      f
      fail(s"expected failure: $text")
    catch
      case e: Exception =>
        assertTrue(s"'${e.getMessage}' lacks '$text'", String.valueOf(e.getMessage).contains(text))
