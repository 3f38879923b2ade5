package com.mivorio.dev453956.app993481;

/** How the episode screen plays a remote episode: streamed, or downloaded first and then played. */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
