// Stand-in for the Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves: the game
// only declares a field of this type and never plays it.
package com.nokia.mid.sound;

public class Sound {
}
