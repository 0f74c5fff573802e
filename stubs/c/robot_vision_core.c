/*
 * Stand-in for the native vision core library (not available here). The camera loads it before
 * the engine; the engine's stand-in (robot_vision_engine.c) needs nothing from it, so it is empty.
 */
