package org.belrito.iris.fragments;

/**
 * Contacts to pick as the participants of a conference.
 */
public class ParticipantSelectionFragment extends MultiSelectionFragment {
}
