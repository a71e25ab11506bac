package com.sellavo.seqvence.editors.fragment_combinator;

/**
 * Held by FragmentCombinator, which calls no member of it.
 */
class SceneIdProvider {
}
