/*
 * Deletes the stored source of a draft; a null draft is skipped.
 */
package dev.melvetix.repika.data.media

fun ProfileMediaStore.discardDraft(video: VideoDraft?) = video?.let { source(it.source).delete() }
