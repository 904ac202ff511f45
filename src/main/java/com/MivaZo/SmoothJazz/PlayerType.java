package com.MivaZo.SmoothJazz;

/**
 * How podcast tracks are played: streamed (the default) or downloaded first.
 */
enum PlayerType {
    STREAM,
    DOWNLOAD
}
