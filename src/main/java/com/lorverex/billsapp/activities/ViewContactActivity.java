package com.lorverex.billsapp.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import java.util.ArrayList;

import app.invoice.CustomerInfo;
import app.storage.CustomerRepository;
import base.BaseActivity;

/**
 * The customers: a tap opens the customer's page (BillConversationActivity), a long press deletes
 * the customer after asking (SYNC_CUSTOMERS); the menu imports customers from a CSV file.
 */
public class ViewContactActivity extends BaseActivity {
    private ArrayList<CustomerInfo> customers = new ArrayList<>();
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_contact);
        list = findViewById(R.id.contact_list);
        list.setEmptyView(findViewById(R.id.contact_list_empty));
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(
                new Intent(this, BillConversationActivity.class).putExtra("customertoken", customers.get(position).getToken())));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            CustomerInfo customer = customers.get(position);
            new AlertDialog.Builder(this).setMessage(getString(R.string.contact_delete_message, customer.getName()))
                    .setPositiveButton(R.string.contact_delete, (dialog, which) -> delete(customer))
                    .setNegativeButton(android.R.string.cancel, null).show();
            return true;
        });
    }

    private void delete(CustomerInfo customer) {
        CustomerRepository.getInstance(this).updateSyncStatus(customer.getToken(), 2);
        Intent sync = new Intent(this, SyncDataService.class);
        sync.setAction("com.lorverex.billsapp.services.action.SYNC_CUSTOMERS");
        SyncDataService.startSync(this, sync);
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    private void load() {
        customers = CustomerRepository.getInstance(this).getAll();
        ArrayList<String> names = new ArrayList<>();
        for (CustomerInfo customer : customers) {
            names.add(customer.getPhone() != null ? getString(R.string.contact_row, customer.getName(), customer.getPhone())
                    : customer.getName());
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contacts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_import_contacts) {
            startActivity(new Intent(this, ImportContactsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
