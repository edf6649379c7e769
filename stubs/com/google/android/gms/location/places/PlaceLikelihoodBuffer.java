// Stand-in for Google Places' PlaceLikelihoodBuffer: the answer of getCurrentPlace, most likely
// place first. release() empties it.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps its own copy of the likelihoods; after release() empties it, getCount gives 0 and
 * iteration sees nothing.
 */
public final class PlaceLikelihoodBuffer implements Result, Iterable<PlaceLikelihood> {

    private final Status status;
    private final List<PlaceLikelihood> likelihoods;

    PlaceLikelihoodBuffer(Status status, List<PlaceLikelihood> likelihoods) {
        this.status = status;
        this.likelihoods = new ArrayList<PlaceLikelihood>(likelihoods);
    }

    public int getCount() {
        return likelihoods.size();
    }

    public PlaceLikelihood get(int index) {
        return likelihoods.get(index);
    }

    public void release() {
        likelihoods.clear();
    }

    @Override
    public Iterator<PlaceLikelihood> iterator() {
        return likelihoods.iterator();
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "PlaceLikelihoodBuffer" + likelihoods;
    }
}
