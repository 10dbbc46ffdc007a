// Stand-in for the plug-in base trait of the outside platform that loads optimizer plug-ins.
// No registry serves that platform; nothing in this project calls a member of it.
package xstream.data

trait Plugin
