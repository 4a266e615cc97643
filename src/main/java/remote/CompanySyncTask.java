package remote;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.account.CompanyStore;
import app.invoice.Company;

/**
 * Brings one company of the account up to date from the server (getcompanytoken, asked with the
 * admin company's token): its token, key, name, country code and unique code.
 */
public class CompanySyncTask {
    private final Context context;
    private final Company company;

    public CompanySyncTask(Context context, Company company) {
        this.context = context;
        this.company = company;
    }

    public boolean sync() {
        CompanyStore companies = CompanyStore.getInstance(context);
        Company admin = companies.getAdminCompany();
        if (admin == null || admin.getToken() == null) {
            return false;
        }
        HashMap<String, String> fields = new HashMap<>();
        fields.put("token", admin.getToken());
        fields.put("pubtoken", company.getPubtoken());
        JSONArray rows = ServerCall.post(context, "getcompanytoken", fields);
        JSONObject row = rows != null ? rows.optJSONObject(0) : null;
        if (row == null || row.isNull("token")) {
            return false;
        }
        companies.updateCompanyTokens(row.optString("token"), company.getPubtoken(), CustomersFetcher.opt(row, "enckey"),
                CustomersFetcher.opt(row, "name"), CustomersFetcher.opt(row, "countrycode"), row.optLong("uniquecode", -1));
        return true;
    }
}
