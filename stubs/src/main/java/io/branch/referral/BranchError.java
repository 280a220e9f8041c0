// Stand-in for Branch's BranchError (Branch's links come from Branch's servers, which can't be
// had): links are made on the device and never fail, so no error is ever given.
package io.branch.referral;

public class BranchError {
    private BranchError() {
    }
}
